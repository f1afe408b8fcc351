// Evaluated before each Facebook and TikTok page script and social_kick_current.js: the helpers
// they share.
// The video with the largest visible area, or null.
function onScreenVideo() {
  var best = null, area = 0;
  document.querySelectorAll('video').forEach(function (v) {
    var r = v.getBoundingClientRect(), w = Math.min(r.right, innerWidth) - Math.max(r.left, 0), h = Math.min(r.bottom, innerHeight) - Math.max(r.top, 0);
    if (w > 0 && h > 0 && w * h > area) { area = w * h; best = v; }
  });
  return best;
}
function ogMeta(p) { var e = document.querySelector('meta[property="' + p + '"]'); return e ? e.content : ''; }
// The page data of the video whose id was found, from its id to the end of the object it stands in
// or, where the id is a key, of its value; the whole page when the id is not in it. A source is
// then read from that video's data alone.
function videoData(html, id) {
  var at = id ? html.indexOf('"' + id + '"') : -1, s = html.slice(at), key = /^"[^"]*"\s*:/.test(s);
  if (at < 0) return html;
  for (var i = 0, d = 0, q = false; i < s.length; i++) {
    var c = s[i];
    if (q) { if (c === '\\') i++; else if (c === '"') q = false; }
    else if (c === '"') q = true;
    else if (c === '{' || c === '[') d++;
    else if ((c === '}' || c === ']') && (--d < 0 || key && d === 0)) return s.slice(0, i + 1);
  }
  return s;
}
// For each [key, label], the key's first value in data (a null counts) where it is an http(s) URL
// not in seen yet -> [{url, label, size}]; seen gets each one taken.
function videoSources(data, keys, seen) {
  var out = [];
  keys.forEach(function (k) {
    var m = data.match(new RegExp('"' + k[0] + '"\\s*:\\s*("(?:[^"\\\\]|\\\\.)*"|null)'));
    var u = m ? JSON.parse(m[1]) : '';
    if (/^https?:\/\//.test(u) && !seen[u]) { seen[u] = 1; out.push({url: u, label: k[1], size: -1}); }
  });
  return out;
}
