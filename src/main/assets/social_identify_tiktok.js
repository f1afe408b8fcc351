// TikTok: the video on screen, its permalink, player source and the page data's play address
// (not the watermarked download address) -> {url, direct, title, poster, error, candidates}
(function () {
  var best = onScreenVideo(), html = document.documentElement.innerHTML;
  for (var el = best, link = null; el && !link; el = el.parentElement) link = el.querySelector('a[href*="/video/"]');
  var url = /\/video\/\d+/.test(location.href) ? location.href : link ? link.href : '';
  var id = (url.match(/\/video\/(\d+)/) || [])[1] || '';
  var out = videoSources(videoData(html, id), [['playAddr', 'No-watermark playback']], {});
  var direct = best ? best.currentSrc || best.src : '';
  return JSON.stringify({url: url, direct: /^https?:\/\//.test(direct) ? direct : '', title: ogMeta('og:title') || document.title,
    poster: (best && best.poster) || ogMeta('og:image'), candidates: out,
    error: best || out.length ? '' : 'No TikTok video is on screen. Open the video itself.'});
})();
