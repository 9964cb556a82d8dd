// Page side of the speech bridge: speechSynthesis and SpeechSynthesisUtterance on top of
// the AndroidTTS interface that TtsBridge exposes. TtsBridge answers through
// window.__ttsOnEnd(id), window.__ttsOnError(id) and window.__ttsOnVoicesChanged().
(function () {
  var bridge = window.AndroidTTS;
  if (!bridge || window.__ttsOnEnd) return;

  var pending = {};
  var nextId = 0;

  function SpeechSynthesisUtterance(text) {
    this.text = text === undefined ? '' : String(text);
    this.lang = '';
    this.voice = null;
    this.rate = 1;
    this.pitch = 1;
    this.volume = 1;
    this.onend = null;
    this.onerror = null;
  }

  function settle(id, type) {
    var utterance = pending[id];
    if (!utterance) return;
    delete pending[id];
    var handler = utterance['on' + type];
    if (typeof handler === 'function') handler.call(utterance, { type: type, utterance: utterance });
  }

  var speechSynthesis = {
    onvoiceschanged: null,
    speak: function (utterance) {
      var id = 'tts-' + (++nextId);
      pending[id] = utterance;
      bridge.speak(id, String(utterance.text), utterance.lang || '',
        utterance.voice ? utterance.voice.name : '',
        Number(utterance.rate), Number(utterance.pitch), Number(utterance.volume));
    },
    cancel: function () {
      pending = {};
      bridge.cancel();
    },
    getVoices: function () {
      try {
        return JSON.parse(bridge.getVoices());
      } catch (e) {
        return [];
      }
    }
  };

  window.__ttsOnEnd = function (id) { settle(id, 'end'); };
  window.__ttsOnError = function (id) { settle(id, 'error'); };
  window.__ttsOnVoicesChanged = function () {
    if (typeof speechSynthesis.onvoiceschanged === 'function') speechSynthesis.onvoiceschanged({ type: 'voiceschanged' });
  };
  // The WebView's own speechSynthesis is a getter on Window's prototype: an own property hides it.
  Object.defineProperty(window, 'speechSynthesis', { value: speechSynthesis, configurable: true });
  Object.defineProperty(window, 'SpeechSynthesisUtterance', { value: SpeechSynthesisUtterance, configurable: true, writable: true });
})();
