/*
 * Re-posts itself on the service handler every 1000 ms, each time reporting elapsed seconds and
 * whole meters to audio feedback.
 */
package se.ixriro.service;

final class FeedbackTicker implements Runnable {

    final StorageService service;

    FeedbackTicker(final StorageService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.handler.postDelayed(this, 1000);
        service.audioFeedback.onProgress(service.getElapsedMillis() / 1000, (int) service.distance);
    }
}
