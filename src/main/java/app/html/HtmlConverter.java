package app.html;

import app.common.AppLogger;

import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * This class is for converting supported HTML tags to plaintext versions thereof.
 */
public final class HtmlConverter {
	/**
	 * Numbering for one list. counter starts at 1, and nextNumber returns it before incrementing,
	 * giving 1, 2, 3.
	 */
	private static class ListState {
		public enum ListType {
			Ordered,
			Unordered
		}
		
		private ListType type;
		private int counter;
		
		ListState(ListType type) {
			this.type = type;
			this.counter = 1;
		}
		
		public ListType getType() {
			return type;
		}
		
		public int nextNumber() {
			return counter++;
		}
	}
	
	private static class TextVisitor implements NodeVisitor {
		private final StringBuilder buffer = new StringBuilder();
		/**
		 * Holds one entry per open ol or ul; its size sets the indentation of list items.
		 */
		private final Stack<ListState> listStack = new Stack<ListState>();
		
		/**
		 * Appends text; a lone space is skipped at the start of the buffer or after a space or newline
		 */
		private void appendText(String text) {
			appendCollapsed(text, false);
		}
		
		/**
		 * Appends text; unless whitespace is allowed, a lone space is skipped at the start
		 * of the buffer or after a space or newline
		 *
		 * @param text the text to append
		 * @param whitespaceAllowed whether a lone space is always appended
		 */
		private void appendCollapsed(String text, boolean whitespaceAllowed) {
			if (!whitespaceAllowed
					&& text.equals(" ")
					&& (buffer.length() == 0
					|| StringUtil.in(buffer.substring(buffer.length() - 1),
							" ", "\n")))
				return;
			
			buffer.append(text);
		}
		
		/**
		 * Adds nothing on an empty buffer or after a trailing newline, so stacked block elements
		 * give one break, not blank lines.
		 */
		private void ensureNewline() {
			if (buffer.length() == 0
					|| buffer.lastIndexOf("\n") == buffer.length() - 1)
				return;
			
			buffer.append("\n");
		}
		
		/**
		 * A div breaks the line only when it holds non-blank text, so empty divs add nothing.
		 */
		private void breakIfText(Node node) {
			if (findText(node) != null)
				ensureNewline();
		}
		
		/**
		 * Depth-first search for the first text node whose text is not blank after trimming;
		 * returns null if there is none.
		 */
		private static TextNode findText(Node node) {
			if (node instanceof TextNode) {
				TextNode tn = (TextNode) node;
				
				if (!tn.text().trim().isEmpty())
					return tn;
			} else {
				for (Node child : node.childNodes()) {
					TextNode textNode = findText(child);
					
					if (textNode != null)
						return textNode;
				}
			}
			
			return null;
		}
		
		private boolean isCheckboxList(Node listItem) {
			// Substring match on the parent's class value, so any class containing bbcheckboxlist counts.
			return listItem.parent().attr("class").contains("bbcheckboxlist");
		}
		
		@Override
		public void head(Node node, int depth) {
			String name = node.nodeName();
			
			if (node instanceof TextNode) {
				Node parent = node.parent();
				
				if (parent instanceof Element && !((Element) parent).tagName().equals("title")) // Text inside title elements is skipped
					appendText(((TextNode) node).text());
			} else if (name.equals("ol"))
				listStack.push(new ListState(ListState.ListType.Ordered));
			else if (name.equals("ul"))
				listStack.push(new ListState(ListState.ListType.Unordered));
			else if (name.equals("li")) {
				ensureNewline();
				
				// An li outside any list gets its newline but no indent or marker.
				if (!listStack.isEmpty()) {
					// Two levels deep, for example a ul inside an ol, the item gets two spaces and
					// then its marker.
					ListState listState = listStack.peek();
					appendCollapsed(StringUtil.padding(listStack.size()), true); // Using this function directly to append spaces, since they'll be trimmed otherwise
					
					if (listState.getType() == ListState.ListType.Ordered)
						appendText(listState.nextNumber() + ". ");
					else {
						if (isCheckboxList(node)) {
							if (node.attr("class").contains("bbchecked"))
								appendText("\u2612 ");
							else
								appendText("\u2610 ");
						} else
							appendText("\u2022 ");
					}
				}
			} else if (name.equals("dt"))
				appendText("  ");
			else if (StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5", "h6", "tr"))
				ensureNewline();
			else if (name.equals("div"))
				breakIfText(node);
		}
		
		@Override
		public void tail(Node node, int depth) {
			String name = node.nodeName();
			
			if (StringUtil.in(name, "dd", "dt", "p", "h1", "h2", "h3", "h4", "h5", "h6"))
				ensureNewline();
			else if (StringUtil.in(name, "br"))
				appendText("\n");
			else if (name.equals("ul") || name.equals("ol")) {
				// Pops the state pushed in head; the traversal pairs a head and a tail for each
				// node, so the stack stays balanced.
				listStack.pop();
				ensureNewline();
			} else if (name.equals("li"))
				ensureNewline();
			else if (name.equals("a"))
				appendText(" ");
			else if (name.equals("div"))
				breakIfText(node);
		}
		
		@Override
		public String toString() {
			return buffer.toString();
		}
	}
	
	/**
	 * On any exception, the error is logged and the input html is returned unchanged.
	 */
	public static String htmlToText(String html) {
		try {
			Document doc = Jsoup.parse(html);
			
			TextVisitor visitor = new TextVisitor();
			NodeTraversor.traverse(visitor, doc);
			html = visitor.toString();
		} catch (Exception e) {
			AppLogger.error("HtmlUtilities", e, "Error occured while converting html to plaintext");
		}
		
		return html;
	}
}
