/*
 * Checks, trims and displays essay questions whose "math" object is in one of four modes: fixed,
 * formula, live or graph. `validate` with `teacher` true demands the formula expression and graph
 * functions. With false it accepts the learner copy that `redact` produces by removing them.
 * `render` puts LaTeX and drawn graphs into a sandboxed WebView built from the bundled
 * "math-display.js" asset. It adds one numeric box per live variable and an answer box, and
 * returns a reader. The reader writes the same "name = value" text that `render` parses back from
 * `previous`. `styledText` turns bold and italic markers into spans.
 */
package za.co.renvolia;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MathQuestion {
	private MathQuestion() {
	}

	static void validate(JSONObject question, boolean teacher) throws Exception {
		JSONObject math = question.getJSONObject("math");
		String mode = math.getString("mode");
		String latex = math.getString("latex");
		// Graph questions may leave LaTeX blank; every other mode needs non-blank LaTeX, and all
		// modes cap it at 1500 characters.
		if (!question.getString("type").equals("essay") || latex.length() > 1500
				|| (!mode.equals("graph") && latex.trim().isEmpty())) {
			throw new Exception("Ongeldige wiskundevraag.");
		}
		switch (mode) {
			// Fixed and formula questions need nothing beyond the shared checks above.
			case "fixed", "formula" -> {
			}
			case "live" -> {
				JSONArray variables = math.getJSONArray("variables");
				Set<String> names = new HashSet<>();
				if (variables.length() < 1 || variables.length() > 8) {
					throw new Exception("Gebruik 1\u20138 veranderlikes.");
				}
				for (int i = 0; i < variables.length(); i++) {
					String name = variables.getString(i);
					// Names start with a letter and are at most 16 characters; `names.add` returns
					// false on a repeat, so ["x", "x"] is rejected.
					if (!name.matches("[A-Za-z][A-Za-z0-9_]{0,15}") || !names.add(name)) {
						throw new Exception("Ongeldige veranderlike.");
					}
				}
				// Learners only receive the expression when the result is shown to them.
				if (teacher || math.optBoolean("show")) {
					String expression = math.getString("expression");
					if (expression.isEmpty() || expression.length() > 500) {
						throw new Exception("Ongeldige berekenbare uitdrukking.");
					}
				}
			}
			case "graph" -> {
				JSONObject graph = math.getJSONObject("graph");
				JSONArray functions = graph.optJSONArray("functions");
				// Learners get image graphs with the functions removed.
				if (teacher || !graph.optBoolean("image") || functions != null) {
					if (functions == null) {
						throw new Exception("Grafiekfunksies ontbreek.");
					}
					if (functions.length() < 1 || functions.length() > 3) {
						throw new Exception("Gebruik 1\u20133 grafiekfunksies.");
					}
					for (int i = 0; i < functions.length(); i++) {
						String value = functions.getString(i);
						if (value.length() > 500
								|| !value.matches("(?:\\{x\\}|a?(?:sin|cos|tan|cot)d?|pi|[0-9.eE+*/^()\\s-])+")) {
							throw new Exception("Ongeldige grafiekfunksie.");
						}
					}
					for (String axis : new String[] { "x", "y" }) {
						double minimum = graph.getDouble(axis + "min");
						double maximum = graph.getDouble(axis + "max");
						// Per axis, both limits must be finite, min must be below max, and both
						// must lie within ±1,000,000; xmin 5 with xmax 5 fails.
						if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum >= maximum
								|| Math.abs(minimum) > 1_000_000
								|| Math.abs(maximum) > 1_000_000) {
							throw new Exception("Ongeldige grafiekgrense.");
						}
					}
					JSONObject point = graph.optJSONObject("point");
					if (point != null) {
						if (point.getString("label").length() > 32) {
							throw new Exception("Ongeldige grafieketiket.");
						}
						for (String axis : new String[] { "x", "y" }) {
							double value = point.getDouble(axis);
							// The marked point must fall inside the axis limits, inclusive at both
							// ends.
							if (!Double.isFinite(value) || value < graph.getDouble(axis + "min")
									|| value > graph.getDouble(axis + "max")) {
								throw new Exception("Grafiekpunt buite die asgrense.");
							}
						}
					}
					// `optString` yields "" for a missing key, so an image graph without a
					// "sourceId" is rejected.
					if (graph.optBoolean("image") && question.optString("sourceId").isEmpty()) {
						throw new Exception("Die grafiekprent ontbreek.");
					}
				}
			}
			default -> throw new Exception("Onbekende wiskundevraag.");
		}
	}

	/**
	 * Edits the question in place: the expression goes unless the result is shown, and image
	 * graphs lose their functions. The result still passes `validate` with `teacher` false.
	 */
	static void redact(JSONObject question) {
		JSONObject math = question.optJSONObject("math");
		if (math != null && !math.optBoolean("show")) {
			math.remove("expression");
		}
		JSONObject graph = math == null ? null : math.optJSONObject("graph");
		if (graph != null && graph.optBoolean("image")) {
			graph.remove("functions");
		}
	}

	static CharSequence styledText(String prefix, String text, String suffix) {
		SpannableStringBuilder styled = new SpannableStringBuilder(prefix);
		// **bold** and _italic_ markers.
		Matcher matcher = Pattern.compile("\\*\\*([^*\\n]+)\\*\\*|_([^_\\n]+)_").matcher(text);
		int offset = 0;
		while (matcher.find()) {
			// Copies the unmarked text before each match; the markers themselves are dropped.
			styled.append(text.substring(offset, matcher.start()));
			int start = styled.length();
			boolean bold = matcher.group(1) != null;
			styled.append(bold ? matcher.group(1) : matcher.group(2));
			styled.setSpan(new StyleSpan(bold ? Typeface.BOLD : Typeface.ITALIC), start, styled.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			offset = matcher.end();
		}
		return styled.append(text.substring(offset)).append(suffix);
	}

	static MainActivity.Reader render(MainActivity application, LinearLayout content, JSONObject question,
			String previous, Runnable changed) throws Exception {
		JSONObject math = question.getJSONObject("math");
		String mode = math.getString("mode");
		String latex = math.getString("latex");
		JSONObject graph = math.optJSONObject("graph");
		// Image graphs are not drawn here, so the WebView is built only when there is LaTeX or a
		// function graph.
		if (graph != null && graph.optBoolean("image")) {
			graph = null;
		}
		if (!latex.isEmpty() || graph != null) {
			content.addView(display(application, latex, graph),
					new LinearLayout.LayoutParams(-1, -2));
		}
		List<EditText> variableInputs = new ArrayList<>();
		List<String> variableNames = new ArrayList<>();
		String saved = previous;
		if (mode.equals("live")) {
			JSONArray variables = math.getJSONArray("variables");
			for (int index = 0; index < variables.length(); index++) {
				String name = variables.getString(index);
				String label = name + " = ";
				String value = "";
				// A saved answer starts with one "name = value" line per variable.
				int separator = saved.indexOf('\n');
				if (separator >= 0 && saved.startsWith(label)) {
					value = saved.substring(label.length(), separator);
					saved = saved.substring(separator + 1);
				}
				EditText input = application.input(label, value);
				input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED);
				variableNames.add(name);
				variableInputs.add(input);
			}
			if (saved.startsWith("\n")) {
				saved = saved.substring(1);
			}
			if (math.optBoolean("show")) {
				TextView result = application.label("");
				application.button("Bereken", () -> {
					try {
						JSONObject values = new JSONObject();
						for (int index = 0; index < variableNames.size(); index++) {
							// An empty or malformed box makes `parseDouble` throw; that and any
							// evaluation failure end in the message in the catch block.
							values.put(variableNames.get(index),
									Double.parseDouble(variableInputs.get(index).getText().toString()));
						}
						result.setText("Resultaat: "
								+ SafeFormula.evaluate(math.getString("expression"), values));
					} catch (Exception ignored) {
						result.setText("Vul geldige waardes in waarvoor die resultaat gedefinieer is.");
					}
				});
				for (EditText input : variableInputs) {
					// A shown result goes stale once any variable changes, so it is cleared.
					watch(input, () -> result.setText(""));
				}
			}
			for (EditText input : variableInputs) {
				watch(input, changed);
			}
		}
		EditText answer = application.input(
				mode.equals("formula") ? "Tik jou formule (LaTeX)" : "Jou antwoord en bewerking", saved);
		answer.setSingleLine(false);
		answer.setMinLines(2);
		// Formula answers are capped at 500 characters and others at 19000.
		answer.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(mode.equals("formula") ? 500 : 19000) });
		watch(answer, changed);
		if (mode.equals("formula")) {
			LinearLayout tools = new LinearLayout(application);
			content.addView(tools);
			String[] names = { "Breuk", "Mag", "Wortel", "\u03c0" };
			String[] values = { "\\frac{a}{b}", "^{2}", "\\sqrt{x}", "\\pi" };
			for (int index = 0; index < names.length; index++) {
				Button button = new Button(application);
				button.setText(names[index]);
				button.setAllCaps(false);
				tools.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
				String inserted = values[index];
				button.setOnClickListener(view -> {
					// With no cursor a selection end can be -1, so both are clamped to 0. min/max
					// handle a backwards selection, so the snippet replaces the selected text.
					int start = Math.max(0, answer.getSelectionStart());
					int end = Math.max(0, answer.getSelectionEnd());
					answer.getText().replace(Math.min(start, end), Math.max(start, end), inserted);
				});
			}
			LinearLayout preview = new LinearLayout(application);
			content.addView(preview);
			application.button("Wys formule-voorskou", () -> {
				// Removing from the end keeps indices stable, and each old WebView is destroyed
				// before the new preview replaces it.
				for (int index = preview.getChildCount() - 1; index >= 0; index--) {
					View old = preview.getChildAt(index);
					preview.removeViewAt(index);
					if (old instanceof WebView webView) {
						webView.destroy();
					}
				}
				preview.addView(display(application, answer.getText().toString(), null),
						new LinearLayout.LayoutParams(-1, -2));
			});
		}
		// The output matches the parsing above: one "name = value" line per variable, a blank
		// line, then the answer. Without variables it is just the answer text.
		return () -> {
			StringBuilder value = new StringBuilder();
			for (int index = 0; index < variableNames.size(); index++) {
				value.append(variableNames.get(index)).append(" = ")
						.append(variableInputs.get(index).getText()).append('\n');
			}
			if (!variableNames.isEmpty()) {
				value.append('\n');
			}
			return value.append(answer.getText()).toString();
		};
	}

	/**
	 * Only `onTextChanged` runs the callback, once per edit, including inserts from the formula
	 * buttons.
	 */
	private static void watch(EditText input, Runnable callback) {
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence value, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence value, int start, int before, int count) {
				callback.run();
			}

			@Override
			public void afterTextChanged(Editable value) {
			}
		});
	}

	private static WebView display(MainActivity application, String latex, JSONObject graph) throws Exception {
		// The whole asset is read into memory and decoded as UTF-8 so it can be inlined into the
		// page.
		byte[] buffer = new byte[4096];
		String script;
		try (InputStream input = application.getAssets().open("math-display.js");
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			for (int size; (size = input.read(buffer)) != -1;) {
				output.write(buffer, 0, size);
			}
			script = output.toString("UTF-8");
		}
		// A null graph becomes JSON null, so the page's `input.graph` test skips drawing.
		JSONObject data = new JSONObject().put("tex", latex).put("graph",
				graph == null ? JSONObject.NULL : graph);
		// Base64 keeps the payload from breaking out of the inline script.
		String encoded = Base64.getEncoder().encodeToString(
				data.toString().getBytes(StandardCharsets.UTF_8));
		WebView view = new WebView(application);
		view.setBackgroundColor(Color.WHITE);
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);
		// Scripts run only for the inlined code; file, content and network access are off, and the
		// policy below blocks every other source.
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setAllowFileAccess(false);
		view.getSettings().setAllowContentAccess(false);
		view.getSettings().setBlockNetworkLoads(true);
		// If formula rendering throws, or the browser has no MathML support, the raw TeX text is
		// shown; a graph error appends its message and leaves the canvas hidden.
		String html = "<!doctype html><meta name='viewport' content='width=device-width, initial-scale=1'>"
				+ "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; "
				+ "script-src 'unsafe-inline'; style-src 'unsafe-inline'\">"
				+ "<style>body{margin:0;padding:.35em;font:18px sans-serif;overflow-wrap:anywhere}"
				+ "canvas{display:block;width:100%;height:auto}</style>"
				+ "<div id='math'></div><canvas id='graph' width='720' height='420' hidden></canvas><script>"
				+ script + "\nconst input=JSON.parse(new TextDecoder().decode(Uint8Array.from(atob('"
				+ encoded + "'),c=>c.charCodeAt(0))));"
				+ "const target=document.getElementById('math');"
				+ "if(input.tex){try{classPowerMath.formula(target,input.tex);"
				+ "if(typeof MathMLElement==='undefined')target.textContent=input.tex;}catch(e){target.textContent=input.tex;}}"
				+ "if(input.graph){const c=document.getElementById('graph');try{classPowerMath.graph(c,input.graph);c.hidden=false;}catch(e){target.append(e.message);}}"
				+ "</script>";
		view.loadDataWithBaseURL(null, html, "text/html", StandardCharsets.UTF_8.name(), null);
		return view;
	}
}
