// Facebook: the video on screen, its permalink, player source and the page data's sources for it
// -> {url, direct, title, poster, error, candidates: [{url, label, size}]}
(function () {
  var best = onScreenVideo(), html = document.documentElement.innerHTML;
  for (var el = best, link = null; el && !link; el = el.parentElement) link = el.querySelector('a[href*="/reel/"], a[href*="/videos/"]');
  var url = /\/(reel|videos)\/|watch\/?\?v=|\/share\/[rv]\//.test(location.href) ? location.href : link ? link.href : '';
  var id = (url.match(/(?:\/reel\/|\/videos\/(?:[^/]+\/)?|[?&]v=)(\d+)/) || [])[1] || '';
  var out = videoSources(videoData(html, id), [['browser_native_hd_url', 'HD'], ['playable_url_quality_hd', 'HD'], ['browser_native_sd_url', 'SD'], ['playable_url', 'SD']], {});
  var direct = best ? best.currentSrc || best.src : '';
  return JSON.stringify({url: url, direct: /^https?:\/\//.test(direct) ? direct : '', title: ogMeta('og:title') || document.title,
    poster: (best && best.poster) || ogMeta('og:image'), candidates: out,
    error: best || out.length ? '' : 'No Facebook video is on screen. Open the Reel or video itself.'});
})();
