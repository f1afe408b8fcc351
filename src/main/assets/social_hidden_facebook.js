// Facebook permalink page in the hidden WebView: the page data's sources for its video
// -> {error, title, poster, page, candidates: [{url, label, size}]}
(function () {
  var html = document.documentElement.innerHTML, seen = {}, v = document.querySelector('video');
  var id = (location.href.match(/(?:\/reel\/|\/videos\/(?:[^/]+\/)?|[?&]v=)(\d+)/) || [])[1] || '';
  var out = videoSources(videoData(html, id), [['browser_native_hd_url', 'HD'], ['playable_url_quality_hd', 'HD'], ['browser_native_sd_url', 'SD'], ['playable_url', 'SD']], seen);
  var src = v ? v.currentSrc || v.src : '';
  if (/^https?:\/\//.test(src) && !seen[src]) out.push({url: src, label: 'Player', size: -1});
  return JSON.stringify({page: location.href, title: ogMeta('og:title') || document.title, poster: (v && v.poster) || ogMeta('og:image'),
    candidates: out, error: out.length ? '' : 'Facebook page exposed no video source.'});
})();
