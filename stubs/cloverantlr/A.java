/*
 * Stand-in for outside code that can't be had: a token whose c() gives the hidden token after it.
 */
package cloverantlr;

public class A extends bC {
    public A c() {
        return (A) getHiddenAfter();
    }
}
