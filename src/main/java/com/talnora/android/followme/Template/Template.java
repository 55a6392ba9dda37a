package com.talnora.android.followme.Template;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XTemplate-style template. Blocks are marked <!-- BEGIN: name --> ... <!-- END: name --> and nest
 * to any depth; a block is addressed by its dotted path ("main.note.note_page"). Variables are
 * written {NAME}.
 *
 * parse(path) renders the block with the current variables, puts the already parsed output of
 * each nested block where that block stands (and resets it), and appends the result to what the
 * block has produced so far. The parent picks that up when it is parsed in turn, so a block can be
 * parsed any number of times, innermost first. out() returns the parsed "main".
 */
public class Template {
	private static final Pattern BLOCK_TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.-]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z0-9._]+)\\}");
	/** Stands in a block's source where a nested block was; it is not a valid variable name. */
	private static final String BLOCK_REF = "_BLOCK_.";

	private final Map<String, String> blocks = new HashMap<String, String>();
	private final Map<String, String> parsed = new HashMap<String, String>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String src) {
		if (src == null) src = "";
		Deque<String> paths = new ArrayDeque<String>();
		Deque<StringBuilder> bodies = new ArrayDeque<StringBuilder>();
		Matcher m = BLOCK_TAG.matcher(src);
		int pos = 0;
		while (m.find()) {
			// Text outside every block is dropped.
			if (!bodies.isEmpty()) bodies.peek().append(src, pos, m.start());
			if ("BEGIN".equals(m.group(1))) {
				String path = paths.isEmpty() ? m.group(2) : paths.peek() + "." + m.group(2);
				if (!bodies.isEmpty()) bodies.peek().append('{').append(BLOCK_REF).append(path).append('}');
				paths.push(path);
				bodies.push(new StringBuilder());
			} else if (!paths.isEmpty()) {
				blocks.put(paths.pop(), bodies.pop().toString());
			}
			pos = m.end();
		}
	}

	/** A null value renders as "". */
	public void assign(String name, String value) {
		vars.put(name, value);
	}

	public void parse(String path) {
		String body = blocks.get(path);
		if (body == null) return;
		Matcher m = VARIABLE.matcher(body);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value;
			if (name.startsWith(BLOCK_REF)) {
				value = parsed.remove(name.substring(BLOCK_REF.length()));
			} else {
				value = vars.get(name);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		String before = parsed.get(path);
		parsed.put(path, before == null ? sb.toString() : before + sb);
	}

	public String out() {
		String main = parsed.get("main");
		return main == null ? "" : main;
	}
}
