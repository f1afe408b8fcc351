// TikTok: the video on screen, its permalink, player source and the page data's play address
// (not the watermarked download address) -> {url, direct, title, poster, error, candidates}
(function () {
  var best = null, area = 0, html = document.documentElement.innerHTML, out = [];
  function meta(p) { var e = document.querySelector('meta[property="' + p + '"]'); return e ? e.content : ''; }
  document.querySelectorAll('video').forEach(function (v) {
    var r = v.getBoundingClientRect(), w = Math.min(r.right, innerWidth) - Math.max(r.left, 0), h = Math.min(r.bottom, innerHeight) - Math.max(r.top, 0);
    if (w > 0 && h > 0 && w * h > area) { area = w * h; best = v; }
  });
  for (var el = best, link = null; el && !link; el = el.parentElement) link = el.querySelector('a[href*="/video/"]');
  var url = /\/video\/\d+/.test(location.href) ? location.href : link ? link.href : '';
  var id = (url.match(/\/video\/(\d+)/) || [])[1] || '';
  var data = videoData(html, id);
  var m = data.match(/"playAddr"\s*:\s*("(?:[^"\\]|\\.)*"|null)/), play = m ? JSON.parse(m[1]) : '';
  if (/^https?:\/\//.test(play)) out.push({url: play, label: 'No-watermark playback', size: -1});
  var direct = best ? best.currentSrc || best.src : '';
  return JSON.stringify({url: url, direct: /^https?:\/\//.test(direct) ? direct : '', title: meta('og:title') || document.title,
    poster: (best && best.poster) || meta('og:image'), candidates: out,
    error: best || out.length ? '' : 'No TikTok video is on screen. Open the video itself.'});
})();
