// The start page: each view is drawn into #view, and all data goes through DreptNative.
'use strict';
var view = document.getElementById('view'), current = 'home', pending = {}, nextId = 1;

function load(key) { try { return JSON.parse(DreptNative.getState(key) || 'null'); } catch (e) { return null; } }
function save(key, value) { DreptNative.saveState(key, JSON.stringify(value)); }
function note(text) { document.getElementById('note').textContent = text || ''; }
function el(tag, text, parent) {
  var e = document.createElement(tag);
  if (text != null) e.textContent = text;
  (parent || view).appendChild(e);
  return e;
}
function button(text, action, parent) { var b = el('button', text, parent); b.onclick = action; return b; }
function show(name) {
  current = name;
  view.textContent = '';
  if (name !== 'home') button('← Acasă', function () { note(); show('home'); });
  views[name]();
}
// Each call waits under its id for window.dreptHttpResult; failures show the body's error.
function call(action, json, done) {
  var id = nextId++;
  pending[id] = done;
  DreptNative.request(id, action, load('drept.access.v1') || '', json);
}
window.dreptHttpResult = function (id, status, body) {
  var done = pending[id], data = {};
  delete pending[id];
  try { data = JSON.parse(body); } catch (e) {}
  if (status !== 200) note(data.error || 'Eroare ' + status + '.');
  if (done) done(status, data);
};
window.dreptBack = function () {
  if (current === 'home') return false;
  note();
  show('home');
  return true;
};
window.receiveBank = function (bank, immediate) {
  save('drept.bank.v1', bank);
  if (immediate) note('Întrebările au fost actualizate.');
  if (current === 'questions') show('questions');
};
window.bankError = function (immediate) {
  if (immediate) note('Actualizarea a eșuat; întrebările salvate rămân.');
};

// A view that asks the server and falls back to the copy saved from the last good answer.
function list(action, key, field, draw) {
  return function () {
    var box = el('div', 'Se încarcă…');
    call(action, '{}', function (status, data) {
      if (status === 200) save(key, data); else data = load(key) || {};
      box.textContent = '';
      (data[field] || []).forEach(function (item) { draw(item, el('div', null, box)); });
    });
  };
}

var views = {
  home: function () {
    el('h1', 'Drept');
    [['Întrebări', 'questions'], ['Lecții', 'lessons'], ['Dicționar', 'dictionary'], ['Insigne', 'badges'], ['Cont', 'account']]
      .forEach(function (item) { button(item[0], function () { show(item[1]); }); });
  },
  questions: function () {
    button('Actualizează', function () { DreptNative.refresh(true); });
    var bank = load('drept.bank.v1'), training = load('drept.training.v1') || {};
    if (!bank) return el('p', 'Nicio întrebare încă.');
    bank.questions.forEach(function (q) {
      var box = el('div');
      el('h3', q.text, box);
      var out = el('p', null, box);
      q.options.forEach(function (option, i) {
        button(option, function () {
          var ok = i === q.answer;
          out.textContent = ok ? 'Corect.' : 'Greșit.';
          out.className = ok ? 'ok' : 'no';
          DreptNative.feedback(ok);
          training[q.id] = i;
          save('drept.training.v1', training);
          if (load('drept.access.v1')) call('answer', JSON.stringify({question: q.id, choice: i}), function (status, data) {
            out.textContent += status === 200 ? (data.correct ? ' Serverul confirmă.' : ' Serverul spune că e greșit.')
              : ' Răspunsul rămâne păstrat local.';
          });
        }, box);
      });
    });
  },
  lessons: list('lessons', 'drept.lessons.v1', 'lessons', function (item, box) {
    el('h3', item.title, box);
    el('p', item.text, box);
  }),
  dictionary: list('dictionary', 'drept.dictionary.v1', 'terms', function (item, box) {
    el('b', item.term, box);
    el('p', item.definition, box);
  }),
  badges: list('badges', 'drept.badges.v1', 'badges', function (item, box) {
    el('img', null, box).src = item.image;
    el('span', item.title, box);
  }),
  account: function () {
    var input = el('input');
    input.value = load('drept.access.v1') || '';
    input.placeholder = 'Cheia de acces (48 de caractere hex)';
    button('Salvează', function () { save('drept.access.v1', input.value.trim()); show('account'); });
    if (!input.value) return;
    var me = el('p', 'Se încarcă…'), answers = el('ol'), before = 0;
    call('me', '{}', function (status, data) {
      me.textContent = status === 200 ? data.name + ': ' + data.correct + ' corecte din ' + data.answered : '';
    });
    function older() {
      call('history' + (before ? '&before=' + before : ''), '{}', function (status, data) {
        (data.answers || []).forEach(function (a) {
          el('li', 'Întrebarea ' + a.question + ', varianta ' + (a.choice + 1) + (a.correct ? ': corect' : ': greșit'), answers);
          before = a.id;
        });
      });
    }
    button('Mai vechi', older);
    older();
  }
};

show('home');
DreptNative.refresh(false);
