// Built-in extractor script (v3), injected by the browser after each page load. It reports the
// page's media to the app's MediaBridge.
(function () {
  if (typeof MediaBridge === 'undefined') return;
  var href = location.href, host = location.hostname;
  function meta(p) { var e = document.querySelector('meta[property="' + p + '"]'); return e ? e.content : ''; }
  var title = meta('og:title') || document.title, image = meta('og:image');
  MediaBridge.pageMeta(title, image, href);
  document.querySelectorAll('video, audio, source').forEach(function (e) {
    var src = e.currentSrc || e.src, poster = e.poster || (e.parentElement && e.parentElement.poster) || '';
    if (/^https?:\/\//.test(src)) MediaBridge.inspectExplicit(src, poster);
  });
  if (/(^|\.)youtube\.com$/.test(host) && /[?&]v=/.test(location.search)) {
    var p = window.ytInitialPlayerResponse, m;
    if (!p && (m = document.documentElement.innerHTML.match(/ytInitialPlayerResponse\s*=\s*(\{.+?\});/))) { try { p = JSON.parse(m[1]); } catch (e) {} }
    if (p) {
      var d = p.videoDetails || {}, s = p.streamingData || {}, t = (d.thumbnail || {}).thumbnails || [];
      MediaBridge.youtubeContext(d.videoId || '', d.title || title, t.length ? t[t.length - 1].url : image, href);
      (s.formats || []).concat(s.adaptiveFormats || []).forEach(function (f, i) {
        var kind = i < (s.formats || []).length ? 'Video + Audio' : /^audio\//.test(f.mimeType) ? 'Audio only' : 'Video only';
        if (f.url) MediaBridge.inspectYouTube(f.url, f.mimeType || '', f.qualityLabel || '', String(f.contentLength || ''), String(f.itag || ''), kind);
      });
    }
  }
  var tiktok = /(^|\.)tiktok\.com$/.test(host), facebook = /(^|\.)facebook\.com$/.test(host);
  if (tiktok || facebook) {
    var best = null, area = 0;
    document.querySelectorAll('video').forEach(function (v) {
      var r = v.getBoundingClientRect(), w = Math.min(r.right, innerWidth) - Math.max(r.left, 0), h = Math.min(r.bottom, innerHeight) - Math.max(r.top, 0);
      if (w > 0 && h > 0 && w * h > area) { area = w * h; best = v; }
    });
    var src = best ? best.currentSrc || best.src : '', poster = (best && best.poster) || image;
    if (tiktok) MediaBridge.inspectTikTokCurrent(src, title, poster, href);
    else MediaBridge.inspectFacebookCurrent(src, title, poster, href);
  }
})();
