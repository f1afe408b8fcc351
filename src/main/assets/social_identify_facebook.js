// Facebook: the video on screen, its permalink, player source and the page data's sources for it
// -> {url, direct, title, poster, error, candidates: [{url, label, size}]}
(function () {
  var best = null, area = 0, html = document.documentElement.innerHTML, out = [], seen = {};
  function meta(p) { var e = document.querySelector('meta[property="' + p + '"]'); return e ? e.content : ''; }
  document.querySelectorAll('video').forEach(function (v) {
    var r = v.getBoundingClientRect(), w = Math.min(r.right, innerWidth) - Math.max(r.left, 0), h = Math.min(r.bottom, innerHeight) - Math.max(r.top, 0);
    if (w > 0 && h > 0 && w * h > area) { area = w * h; best = v; }
  });
  for (var el = best, link = null; el && !link; el = el.parentElement) link = el.querySelector('a[href*="/reel/"], a[href*="/videos/"]');
  var url = /\/(reel|videos)\/|watch\/?\?v=|\/share\/[rv]\//.test(location.href) ? location.href : link ? link.href : '';
  var id = (url.match(/(?:\/reel\/|\/videos\/(?:[^/]+\/)?|[?&]v=)(\d+)/) || [])[1] || '';
  var data = videoData(html, id);
  [['browser_native_hd_url', 'HD'], ['playable_url_quality_hd', 'HD'], ['browser_native_sd_url', 'SD'], ['playable_url', 'SD']].forEach(function (k) {
    var m = data.match(new RegExp('"' + k[0] + '"\\s*:\\s*("(?:[^"\\\\]|\\\\.)*"|null)'));
    var u = m ? JSON.parse(m[1]) : '';
    if (/^https?:\/\//.test(u) && !seen[u]) { seen[u] = 1; out.push({url: u, label: k[1], size: -1}); }
  });
  var direct = best ? best.currentSrc || best.src : '';
  return JSON.stringify({url: url, direct: /^https?:\/\//.test(direct) ? direct : '', title: meta('og:title') || document.title,
    poster: (best && best.poster) || meta('og:image'), candidates: out,
    error: best || out.length ? '' : 'No Facebook video is on screen. Open the Reel or video itself.'});
})();
