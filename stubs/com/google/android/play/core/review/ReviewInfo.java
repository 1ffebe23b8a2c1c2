// Stand-in for Play Core's ReviewInfo (the old Play Core library is not served): the grant to
// launch one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
