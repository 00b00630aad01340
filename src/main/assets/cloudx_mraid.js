/* MRAID 3.0 runtime injected at document start. Placeholders are filled by MraidJavaScriptBuilder;
   the native side drives it through mraid._internal and receives commands on {{BRIDGE_NAME}}. */
(function () {
  'use strict';
  if (window.mraid && window.mraid._internal) return;

  var debug = {{RENDERER_DEBUG}};
  var placementType = '{{PLACEMENT_TYPE}}';
  var state = 'loading';
  var viewable = false;
  var ready = false;
  var exposure = null;
  var audioVolume = null;
  var listeners = {};
  var pendingCalls = [];
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var maxSize = { width: {{MAX_WIDTH}}, height: {{MAX_HEIGHT}} };
  var screenSize = { width: {{SCREEN_WIDTH}}, height: {{SCREEN_HEIGHT}} };
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var expandProperties = { width: {{SCREEN_WIDTH}}, height: {{SCREEN_HEIGHT}}, useCustomClose: false, isModal: true };
  var resizeProperties = null;
  var supportedFeatures = {
    sms: false, tel: false, calendar: false, storePicture: false,
    inlineVideo: {{SUPPORTS_INLINE_VIDEO}}, vpaid: false, location: false
  };

  window.MRAID_ENV = {
    version: '3.0',
    sdk: 'CloudX',
    sdkVersion: '{{SDK_VERSION}}',
    appId: '{{APP_ID}}',
    ifa: '{{IFA}}',
    limitAdTracking: {{LIMIT_AD_TRACKING}},
    coppa: false
  };

  function log(message) {
    if (debug && window.console) console.log('[mraid] ' + message);
  }

  function post(message, expectsCompletion) {
    var bridge = window['{{BRIDGE_NAME}}'];
    if (!bridge || typeof bridge.postMessage !== 'function') {
      log('bridge unavailable for ' + message.action);
      return;
    }
    if (expectsCompletion) pendingCalls.push(message.action);
    bridge.postMessage(JSON.stringify(message));
  }

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try { list[i].apply(null, args || []); } catch (e) { log('listener for ' + event + ' threw: ' + e); }
    }
  }

  function fireError(message, action) {
    fire('error', [message, action]);
  }

  function unsupported(feature, action) {
    post({ action: 'unsupportedFeature', feature: feature }, false);
    fireError(feature + ' is not supported', action);
  }

  function copy(obj) {
    return obj ? JSON.parse(JSON.stringify(obj)) : obj;
  }

  var mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    addEventListener: function (event, listener) {
      if (typeof listener !== 'function') return;
      (listeners[event] = listeners[event] || []).push(listener);
      if (event === 'ready' && ready) setTimeout(listener, 0);
    },
    removeEventListener: function (event, listener) {
      if (!listeners[event]) return;
      if (listener === undefined) { delete listeners[event]; return; }
      listeners[event] = listeners[event].filter(function (l) { return l !== listener; });
    },
    open: function (url) {
      if (typeof url !== 'string' || !url) { fireError('open requires a URL', 'open'); return; }
      post({ action: 'open', url: url }, true);
    },
    close: function () { post({ action: 'close' }, true); },
    unload: function () { post({ action: 'unload' }, true); },
    expand: function () { unsupported('expand', 'expand'); },
    resize: function () { unsupported('resize', 'resize'); },
    useCustomClose: function () { unsupported('useCustomClose', 'useCustomClose'); },
    playVideo: function (url) { mraid.open(url); },
    storePicture: function () { fireError('storePicture is not supported', 'storePicture'); },
    createCalendarEvent: function () { fireError('createCalendarEvent is not supported', 'createCalendarEvent'); },
    supports: function (feature) { return supportedFeatures[feature] === true; },
    getExpandProperties: function () { return copy(expandProperties); },
    setExpandProperties: function (props) {
      if (props) expandProperties = { width: props.width, height: props.height, useCustomClose: false, isModal: true };
    },
    getResizeProperties: function () { return copy(resizeProperties); },
    setResizeProperties: function (props) { resizeProperties = copy(props); },
    getOrientationProperties: function () { return copy(orientationProperties); },
    setOrientationProperties: function (props) {
      if (!props) return;
      orientationProperties = {
        allowOrientationChange: props.allowOrientationChange !== false,
        forceOrientation: props.forceOrientation || 'none'
      };
      post({
        action: 'setOrientationProperties',
        allowOrientationChange: orientationProperties.allowOrientationChange,
        forceOrientation: orientationProperties.forceOrientation
      }, true);
    },
    getCurrentAppOrientation: function () {
      return { orientation: screenSize.width > screenSize.height ? 'landscape' : 'portrait', locked: false };
    },
    getCurrentPosition: function () { return copy(currentPosition); },
    getDefaultPosition: function () { return copy(defaultPosition); },
    getMaxSize: function () { return copy(maxSize); },
    getScreenSize: function () { return copy(screenSize); },
    getLocation: function () { return -1; },

    _internal: {
      nativeCallComplete: function () {
        var action = pendingCalls.shift();
        if (action) log('native call complete: ' + action);
      },
      onStateChange: function (newState) {
        if (state === newState) return;
        state = newState;
        fire('stateChange', [state]);
      },
      onViewableChange: function (isViewable) {
        if (viewable === isViewable) return;
        viewable = isViewable;
        fire('viewableChange', [viewable]);
      },
      onExposureChange: function (value) {
        exposure = value;
        fire('exposureChange', [value.exposedPercentage, value.visibleRectangle, value.occlusionRectangles]);
      },
      onAudioVolumeChange: function (volume) {
        if (audioVolume === volume) return;
        audioVolume = volume;
        fire('audioVolumeChange', [volume]);
      },
      onSizeChange: function (width, height) {
        fire('sizeChange', [width, height]);
      },
      setDefaultPosition: function (x, y, width, height) {
        defaultPosition = { x: x, y: y, width: width, height: height };
      },
      setCurrentPosition: function (x, y, width, height) {
        currentPosition = { x: x, y: y, width: width, height: height };
      },
      setMaxSize: function (width, height) { maxSize = { width: width, height: height }; },
      setScreenSize: function (width, height) { screenSize = { width: width, height: height }; },
      markReady: function () {
        if (ready) return;
        ready = true;
        mraid._internal.onStateChange('default');
        fire('ready', []);
      },
      onError: function (message, action) { fireError(message, action); },
      dispose: function () {
        listeners = {};
        pendingCalls = [];
        state = 'hidden';
      }
    }
  };

  function mediaTypeOf(element) {
    var tag = (element.tagName || '').toLowerCase();
    if (tag === 'img') return 'image';
    if (tag === 'video' || tag === 'audio') return tag;
    if (tag === 'source') {
      var parent = element.parentElement ? element.parentElement.tagName.toLowerCase() : '';
      return parent === 'picture' ? 'image-source' : (parent || 'media') + '-source';
    }
    return null;
  }

  window.addEventListener('error', function (event) {
    var target = event.target;
    if (!target || target === window) return;
    var mediaType = mediaTypeOf(target);
    if (!mediaType) return;
    post({
      action: 'contentError',
      mediaType: mediaType,
      src: target.currentSrc || target.src || '',
      error: 'Failed to load'
    }, false);
  }, true);

  window.mraid = mraid;
  log('runtime installed (' + placementType + ')');
})();
