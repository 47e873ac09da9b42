/*
 * Maps one search word to its full-text term: kind 4 returns the word unchanged, while other kinds
 * append "*", so "lieb" becomes the prefix term "lieb*" and matches "liebe" and "lieben".
 */
package app.webview;

import kotlin.jvm.functions.Function1;

/**
 * The FTS term of one search word: kind 4 matches the word itself, kind 5 every word it begins.
 */
public final class TransformLambda implements Function1 {
    public final int kind;

    public TransformLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object word) {
        switch (kind) {
            case 4:
                return word;
            default:
                return word + "*";
        }
    }
}
