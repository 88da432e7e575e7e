// YouTube, while filtering is on: ends video ads as they appear and hides promoted items.
(function () {
  if (window.__clearadBlock) return;
  window.__clearadBlock = true;
  var muted = null;

  function clean() {
    var player = document.querySelector('.html5-video-player, #movie_player');
    var v = player && player.querySelector('video');
    if (player && v && player.classList.contains('ad-showing')) {
      if (muted === null) muted = v.muted;
      v.muted = true;
      if (isFinite(v.duration) && v.currentTime < v.duration) v.currentTime = v.duration;
      var skip = player.querySelector('.ytp-ad-skip-button, .ytp-ad-skip-button-modern, .ytp-skip-ad-button');
      if (skip) skip.click();
    } else if (v && muted !== null) {
      v.muted = muted; // the ad is over: give the video its own sound back
      muted = null;
    }
    var promoted = document.querySelectorAll('ytm-promoted-sparkles-web-renderer, ytm-promoted-video-renderer,'
        + ' ytm-companion-ad-renderer, ad-slot-renderer, ytm-promoted-sparkles-text-search-renderer,'
        + ' .ytp-ad-overlay-container, .ytp-ad-module ytm-item-section-renderer[data-is-ad]');
    for (var i = 0; i < promoted.length; i++) promoted[i].style.display = 'none';
  }

  new MutationObserver(clean).observe(document.documentElement,
      {childList: true, subtree: true, attributes: true, attributeFilter: ['class']});
  setInterval(clean, 1000);
})();
