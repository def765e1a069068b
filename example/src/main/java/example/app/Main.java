package example.app;

import example.api.Greeting;
import example.core.PoliteGreeting;
import example.core.UpperCaseFormatter;

public class Main {
    public static void main(String[] args) {
        Greeting greeting = new PoliteGreeting(new UpperCaseFormatter());
        System.out.println(greeting.greet("reader"));
    }
}
