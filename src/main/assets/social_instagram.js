// Instagram: the current post's video sources, best first -> {title, poster, urls: [{url, label}]}
(function () {
  var urls = [], seen = {}, html = document.documentElement.innerHTML, m;
  function meta(p) { var e = document.querySelector('meta[property="' + p + '"]'); return e ? e.content : ''; }
  function add(u, label) { if (u && /^https?:\/\//.test(u) && !seen[u]) { seen[u] = 1; urls.push({url: u, label: label}); } }
  var versions = [], re = /"video_versions"\s*:\s*(\[[^\]]*\])/g;
  while ((m = re.exec(html))) { try { versions = versions.concat(JSON.parse(m[1])); } catch (e) {} }
  versions.sort(function (a, b) { return (b.width || 0) * (b.height || 0) - (a.width || 0) * (a.height || 0); });
  versions.forEach(function (v) { add(v.url, v.height ? v.height + 'p' : 'Video'); });
  re = /"video_url"\s*:\s*("(?:[^"\\]|\\.)*")/g;
  while ((m = re.exec(html))) { try { add(JSON.parse(m[1]), 'Video'); } catch (e) {} }
  document.querySelectorAll('video, video source').forEach(function (v) { add(v.currentSrc || v.src, 'Player'); });
  add(meta('og:video:secure_url') || meta('og:video'), 'Video');
  return JSON.stringify({title: meta('og:title') || document.title, poster: meta('og:image'), urls: urls});
})();
