package example.api;

public interface Greeting {
    String greet(String name);
}
