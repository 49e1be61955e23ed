/*
 * Declares an empty public class that has no fields or methods.
 */
package com.example.websocketdemo.demos.web;

public class Demo {
}
