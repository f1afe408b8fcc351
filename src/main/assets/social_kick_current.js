// Starts the video on screen, muted, so that its player exposes a source. No result.
(function () {
  var best = onScreenVideo();
  if (best) { best.muted = true; try { best.play(); } catch (e) {} }
})();
