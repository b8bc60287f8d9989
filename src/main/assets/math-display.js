/*
 * Shows a math question on the learner's phone. classPowerMath.formula(target, tex) writes the
 * LaTeX as MathML into target: numbers, letters and operators, groups in braces, \frac, \sqrt,
 * powers and subscripts, and named symbols such as \pi or \times. classPowerMath.graph(canvas,
 * graph) draws the axes between xmin..xmax and ymin..ymax, each function in "functions" (the
 * grammar of SafeFormula, with {x} for x) and the labelled "point". No eval: the page's policy
 * forbids it.
 */
var classPowerMath = (function () {
  var NS = 'http://www.w3.org/1998/Math/MathML';
  var SYMBOLS = { pi: '\u03c0', alpha: '\u03b1', beta: '\u03b2', gamma: '\u03b3', delta: '\u03b4', theta: '\u03b8',
    lambda: '\u03bb', mu: '\u03bc', sigma: '\u03c3', phi: '\u03c6', omega: '\u03c9', Delta: '\u0394',
    times: '\u00d7', cdot: '\u00b7', div: '\u00f7', pm: '\u00b1', le: '\u2264', leq: '\u2264', ge: '\u2265',
    geq: '\u2265', ne: '\u2260', neq: '\u2260', approx: '\u2248', infty: '\u221e', degree: '\u00b0' };

  function node(name, children, text) {
    var n = document.createElementNS(NS, name);
    if (text !== undefined) n.textContent = text;
    (children || []).forEach(function (c) { n.appendChild(c); });
    return n;
  }

  function formula(target, tex) {
    var p = 0;
    function row(stop) {
      var items = [];
      while (p < tex.length && tex[p] !== stop) {
        var item = atom();
        if (!item) continue;
        while (tex[p] === '^' || tex[p] === '_') {
          var op = tex[p++], script = atom() || node('mrow');
          if (op === '^' && item.localName === 'msub') item = node('msubsup', [item.firstChild, item.lastChild, script]);
          else item = node(op === '^' ? 'msup' : 'msub', [item, script]);
        }
        items.push(item);
      }
      return node('mrow', items);
    }
    function group() {
      if (tex[p] !== '{') return atom() || node('mrow');
      p++; var r = row('}'); p++; return r;
    }
    function atom() {
      var c = tex[p];
      if (c === undefined) return null;
      if (/\s/.test(c)) { p++; return null; }
      if (c === '{') return group();
      if (c === '\\') {
        var name = /^\\([A-Za-z]+|.)/.exec(tex.slice(p))[1];
        p += name.length + 1;
        if (name === 'frac') { var top = group(); return node('mfrac', [top, group()]); }
        if (name === 'sqrt') return node('msqrt', [group()]);
        if (name === 'left' || name === 'right') return atom();
        if (SYMBOLS[name]) return node(/[\u0370-\u03ff]/.test(SYMBOLS[name]) ? 'mi' : 'mo', [], SYMBOLS[name]);
        return node('mi', [], name);
      }
      var number = /^[0-9]+(?:[.,][0-9]+)?/.exec(tex.slice(p));
      if (number) { p += number[0].length; return node('mn', [], number[0]); }
      p++;
      return node(/[A-Za-z]/.test(c) ? 'mi' : 'mo', [], c);
    }
    target.textContent = '';
    target.appendChild(node('math', [row()]));
  }

  /* Mirrors SafeFormula: sum, product, unary, power (right-associative), primary. */
  function evaluate(text, x) {
    var s = text.replace(/\{x\}/g, '(' + x + ')').replace(/\s/g, ''), p = 0;
    function sum() { var v = product(); while (s[p] === '+' || s[p] === '-') { var op = s[p++], r = product(); v = op === '+' ? v + r : v - r; } return v; }
    function product() { var v = unary(); while (s[p] === '*' || s[p] === '/') { var op = s[p++], r = unary(); v = op === '*' ? v * r : v / r; } return v; }
    function unary() { if (s[p] === '+') { p++; return unary(); } if (s[p] === '-') { p++; return -unary(); } return power(); }
    function power() { var v = primary(); if (s[p] === '^') { p++; v = Math.pow(v, unary()); } return v; }
    function primary() {
      if (s.startsWith('pi', p)) { p += 2; return Math.PI; }
      var trig = /^(a?)(sin|cos|tan|cot)(d?)\(/.exec(s.slice(p));
      if (trig) {
        p += trig[0].length; var a = sum(); p++;
        var inverse = trig[1] === 'a', degrees = trig[3] === 'd', r;
        if (degrees && !inverse) a = a * Math.PI / 180;
        if (!inverse) r = trig[2] === 'sin' ? Math.sin(a) : trig[2] === 'cos' ? Math.cos(a) : trig[2] === 'tan' ? Math.tan(a) : Math.cos(a) / Math.sin(a);
        else r = trig[2] === 'sin' ? Math.asin(a) : trig[2] === 'cos' ? Math.acos(a) : trig[2] === 'tan' ? Math.atan(a) : Math.atan2(1, a);
        return degrees && inverse ? r * 180 / Math.PI : r;
      }
      if (s[p] === '(') { p++; var v = sum(); p++; return v; }
      var number = /^(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)(?:[eE][+-]?[0-9]+)?/.exec(s.slice(p));
      if (!number) throw new Error('Ongeldige grafiekfunksie.');
      p += number[0].length;
      return parseFloat(number[0]);
    }
    var value = sum();
    if (p !== s.length) throw new Error('Ongeldige grafiekfunksie.');
    return value;
  }

  function graph(canvas, g) {
    var ctx = canvas.getContext('2d'), w = canvas.width, h = canvas.height;
    function X(x) { return (x - g.xmin) / (g.xmax - g.xmin) * w; }
    function Y(y) { return h - (y - g.ymin) / (g.ymax - g.ymin) * h; }
    ctx.fillStyle = '#fff'; ctx.fillRect(0, 0, w, h);
    ctx.strokeStyle = '#555'; ctx.lineWidth = 2; ctx.beginPath();
    if (g.ymin <= 0 && g.ymax >= 0) { ctx.moveTo(0, Y(0)); ctx.lineTo(w, Y(0)); }
    if (g.xmin <= 0 && g.xmax >= 0) { ctx.moveTo(X(0), 0); ctx.lineTo(X(0), h); }
    ctx.stroke();
    var colours = ['#1565c0', '#c62828', '#2e7d32'];
    (g.functions || []).forEach(function (f, i) {
      ctx.strokeStyle = colours[i % colours.length]; ctx.lineWidth = 3; ctx.beginPath();
      var drawing = false;
      for (var px = 0; px <= w; px++) {
        var y = evaluate(f, g.xmin + px / w * (g.xmax - g.xmin));
        if (!isFinite(y) || y < g.ymin - (g.ymax - g.ymin) || y > g.ymax + (g.ymax - g.ymin)) { drawing = false; continue; }
        if (drawing) ctx.lineTo(px, Y(y)); else ctx.moveTo(px, Y(y));
        drawing = true;
      }
      ctx.stroke();
    });
    if (g.point) {
      ctx.fillStyle = '#000'; ctx.beginPath(); ctx.arc(X(g.point.x), Y(g.point.y), 6, 0, 2 * Math.PI); ctx.fill();
      ctx.font = '22px sans-serif'; ctx.fillText(g.point.label || '', X(g.point.x) + 9, Y(g.point.y) - 9);
    }
  }

  return { formula: formula, graph: graph };
})();
