// Starts the video on screen, muted, so that its player exposes a source. No result.
(function () {
  var best = null, area = 0;
  document.querySelectorAll('video').forEach(function (v) {
    var r = v.getBoundingClientRect(), w = Math.min(r.right, innerWidth) - Math.max(r.left, 0), h = Math.min(r.bottom, innerHeight) - Math.max(r.top, 0);
    if (w > 0 && h > 0 && w * h > area) { area = w * h; best = v; }
  });
  if (best) { best.muted = true; try { best.play(); } catch (e) {} }
})();
