// TikTok permalink page in the hidden WebView: the page data's play address for its video
// -> {error, title, poster, page, candidates: [{url, label, size}]}
(function () {
  var html = document.documentElement.innerHTML, seen = {}, v = document.querySelector('video');
  var id = (location.href.match(/\/video\/(\d+)/) || [])[1] || '';
  var out = videoSources(videoData(html, id), [['playAddr', 'No-watermark playback']], seen);
  var src = v ? v.currentSrc || v.src : '';
  if (/^https?:\/\//.test(src) && !seen[src]) out.push({url: src, label: 'Player', size: -1});
  return JSON.stringify({page: location.href, title: ogMeta('og:title') || document.title, poster: (v && v.poster) || ogMeta('og:image'),
    candidates: out, error: out.length ? '' : 'TikTok page exposed no playback source.'});
})();
