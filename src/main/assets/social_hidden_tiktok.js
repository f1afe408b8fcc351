// TikTok permalink page in the hidden WebView: the page data's play address for its video
// -> {error, title, poster, page, candidates: [{url, label, size}]}
(function () {
  var html = document.documentElement.innerHTML, out = [], v = document.querySelector('video');
  function meta(p) { var e = document.querySelector('meta[property="' + p + '"]'); return e ? e.content : ''; }
  var id = (location.href.match(/\/video\/(\d+)/) || [])[1] || '';
  var data = videoData(html, id);
  var m = data.match(/"playAddr"\s*:\s*("(?:[^"\\]|\\.)*"|null)/), play = m ? JSON.parse(m[1]) : '';
  if (/^https?:\/\//.test(play)) out.push({url: play, label: 'No-watermark playback', size: -1});
  var src = v ? v.currentSrc || v.src : '';
  if (/^https?:\/\//.test(src) && src !== play) out.push({url: src, label: 'Player', size: -1});
  return JSON.stringify({page: location.href, title: meta('og:title') || document.title, poster: (v && v.poster) || meta('og:image'),
    candidates: out, error: out.length ? '' : 'TikTok page exposed no playback source.'});
})();
