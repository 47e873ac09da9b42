// Stand-in for the webview plugin's error triple (code, message, details) of a pigeon error reply.
package app.webview;

public final class StringTriple {
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
