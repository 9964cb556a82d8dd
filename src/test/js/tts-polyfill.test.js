// Runs assets/tts-polyfill.js against a fake AndroidTTS, as the WebView would.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

test('a spoken utterance reaches AndroidTTS.speak and gets its onend', () => {
  const calls = [];
  const page = { AndroidTTS: { speak: (...args) => calls.push(args), cancel() {}, getVoices: () => '[]' } };
  page.window = page;
  vm.createContext(page);
  vm.runInContext(fs.readFileSync(path.join(__dirname, '../../main/assets/tts-polyfill.js'), 'utf8'), page);

  const utterance = vm.runInContext('new SpeechSynthesisUtterance("Hello")', page);
  Object.assign(utterance, { lang: 'en-US', voice: { name: 'en-us-local' }, rate: 1.5, pitch: 0.8, volume: 0.5 });
  let ended = 0;
  utterance.onend = () => ended++;
  page.speechSynthesis.speak(utterance);

  assert.strictEqual(calls.length, 1);
  const [id, ...fields] = calls[0];
  assert.deepStrictEqual(fields, ['Hello', 'en-US', 'en-us-local', 1.5, 0.8, 0.5]);
  page.__ttsOnEnd('other');
  assert.strictEqual(ended, 0);
  page.__ttsOnEnd(id);
  assert.strictEqual(ended, 1);
});
