/*
 * Runnable whose run does nothing; it only keeps a reference to the fragment.
 */
package amo.castie.app;

final class NoOpRunnable implements Runnable {
    final MediaFragment fragment;

    NoOpRunnable(final MediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
    }
}
