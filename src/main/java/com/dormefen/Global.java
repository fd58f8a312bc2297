package com.dormefen;

// The app's settings: the server that every screen appends its paths to, and the key it sends.
public class Global {
    public static String serverIP = System.getProperty("serverIP", "http://localhost:8080");
    public static String apikey = "attendance-apikey";
}
