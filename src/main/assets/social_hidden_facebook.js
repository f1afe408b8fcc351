// Facebook permalink page in the hidden WebView: the page data's sources for its video
// -> {error, title, poster, page, candidates: [{url, label, size}]}
(function () {
  var html = document.documentElement.innerHTML, out = [], seen = {}, v = document.querySelector('video');
  function meta(p) { var e = document.querySelector('meta[property="' + p + '"]'); return e ? e.content : ''; }
  var id = (location.href.match(/(?:\/reel\/|\/videos\/(?:[^/]+\/)?|[?&]v=)(\d+)/) || [])[1] || '';
  var data = videoData(html, id);
  [['browser_native_hd_url', 'HD'], ['playable_url_quality_hd', 'HD'], ['browser_native_sd_url', 'SD'], ['playable_url', 'SD']].forEach(function (k) {
    var m = data.match(new RegExp('"' + k[0] + '"\\s*:\\s*("(?:[^"\\\\]|\\\\.)*"|null)'));
    var u = m ? JSON.parse(m[1]) : '';
    if (/^https?:\/\//.test(u) && !seen[u]) { seen[u] = 1; out.push({url: u, label: k[1], size: -1}); }
  });
  var src = v ? v.currentSrc || v.src : '';
  if (/^https?:\/\//.test(src) && !seen[src]) out.push({url: src, label: 'Player', size: -1});
  return JSON.stringify({page: location.href, title: meta('og:title') || document.title, poster: (v && v.poster) || meta('og:image'),
    candidates: out, error: out.length ? '' : 'Facebook page exposed no video source.'});
})();
