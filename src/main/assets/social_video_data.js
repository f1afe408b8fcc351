// Evaluated before each Facebook and TikTok page script: the page data of the video whose id was
// found, from its id to the end of the object it stands in or, where the id is a key, of its value;
// the whole page when the id is not in it. A source is then read from that video's data alone.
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
