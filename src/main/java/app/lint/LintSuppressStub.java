package app.lint;

import android.annotation.SuppressLint;

// Empty class that only carries a lint suppression.
@SuppressLint("BanTargetApiAnnotation")
public class LintSuppressStub {
}
