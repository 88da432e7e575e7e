// YouTube, always: reports the player's state to the app through ClearAdBridge, takes the app's
// media commands through window.__clearadCmd, and keeps the page visible so playback goes on when
// the app is left.
(function () {
  if (window.__clearadCmd) return;

  // The page always reports itself visible, and never hears that it was hidden.
  Object.defineProperty(document, 'hidden', {get: function () { return false; }});
  Object.defineProperty(document, 'visibilityState', {get: function () { return 'visible'; }});
  ['visibilitychange', 'webkitvisibilitychange'].forEach(function (type) {
    document.addEventListener(type, function (e) { e.stopImmediatePropagation(); }, true);
  });

  var lastId = null;

  function video() { return document.querySelector('video'); }

  function videoId() {
    var m = location.search.match(/[?&]v=([^&]+)/);
    return m ? decodeURIComponent(m[1]) : '';
  }

  function text(selector) {
    var e = document.querySelector(selector);
    return e ? e.textContent.trim() : '';
  }

  // A playlist's next button, else the first suggested video that is not this one.
  function nextTarget() {
    var button = document.querySelector('.ytp-next-button:not([aria-disabled="true"])');
    if (button) return button;
    var links = document.querySelectorAll('a[href*="/watch?v="]');
    for (var i = 0; i < links.length; i++) {
      if (links[i].href.indexOf('v=' + videoId()) < 0) return links[i];
    }
    return null;
  }

  function report() {
    var v = video();
    if (!v || !window.ClearAdBridge) return;
    lastId = videoId();
    ClearAdBridge.postMessage(JSON.stringify({
      playing: !v.paused && !v.ended,
      pos: v.currentTime || 0,
      dur: isFinite(v.duration) ? v.duration : 0,
      title: text('.slim-video-information-title, .slim-video-metadata-header h2, h1')
          || document.title.replace(/ - YouTube$/, ''),
      artist: text('.slim-owner-channel-name, ytm-slim-owner-renderer .yt-core-attributed-string') || 'YouTube',
      id: lastId,
      hasNext: !!nextTarget()
    }));
  }

  function hook() {
    var v = video();
    if (!v || v.__clearad) return;
    v.__clearad = true;
    ['play', 'pause', 'ended', 'loadedmetadata'].forEach(function (type) {
      v.addEventListener(type, report);
    });
  }

  new MutationObserver(hook).observe(document.documentElement, {childList: true, subtree: true});
  setInterval(function () {
    hook();
    var v = video();
    if (v && (!v.paused || videoId() !== lastId)) report();
  }, 3000);

  window.__clearadCmd = function (what, value) {
    var v = video();
    if (what === 'next') {
      var n = nextTarget();
      if (n) n.click();
    } else if (what === 'prev') {
      if (v && v.currentTime > 3) v.currentTime = 0; else history.back();
    } else if (v) {
      if (what === 'play') v.play();
      else if (what === 'pause') v.pause();
      else if (what === 'skip') v.currentTime = Math.max(0, v.currentTime + value);
      else if (what === 'seek') v.currentTime = value;
    }
    setTimeout(report, 300);
  };
})();
