/*
 * Extracts form data from HTML with the htmlparser library. The String entry points wrap the text
 * in a quiet Lexer and Parser, the file entry points build a Parser from a file name or URL and
 * wrap construction failures in HtmlParseException, and both then hand the Parser to the
 * Parser-taking methods that do the work. parseFormData turns every form in the page into a
 * FormData, while parseWayfData reads only the first form and the first select list inside it into
 * a WayfData.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import au.edu.jaltevex.desktopshibboleth.sp.WayfData;

import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.SelectTag;
import org.htmlparser.util.DefaultParserFeedback;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.NodeTreeWalker;
import org.htmlparser.util.ParserException;

/**
 * This class provides parsing for form data
 */
public class HtmlParser {

	/**
	 * Instance logger used only by the file-based methods; the static methods do not log.
	 */
	Logger log = Logger.getLogger(HtmlParser.class);

	public static FormData[] parseFormData(Parser parser)
			throws ParserException {
		// Collects every form tag in the document, so results holds one FormData per form in the
		// order they were found.
		NodeList l = parser
				.extractAllNodesThatMatch(new NodeClassFilter(FormTag.class));                
		FormData[] results = new FormData[l.size()];

		for (int i = 0; i < l.size(); i++) {
			FormTag form = (FormTag) l.elementAt(i);

			String method = form.getFormMethod();
			String location = form.getFormLocation();

			Node[] nodes = form.getFormInputs().toNodeArray();
			// The array keeps the positions of getFormInputs; a node that is not an InputTag
			// leaves its slot null.
			InputTag[] inputList = new InputTag[nodes.length];
			for (int j = 0; j < nodes.length; j++) {
				if (nodes[j] instanceof InputTag) {
					inputList[j] = (InputTag) nodes[j];
				}
			}
			results[i] = new FormData(method, location, inputList);
		}
		return results;
	}

	public static FormData[] parseFormData(String inputHtml)
			throws ParserException {
		Lexer mLexer = new Lexer(new Page(inputHtml));
		// QUIET feedback keeps the parser from printing its own messages.
		Parser parser = new Parser(mLexer, new DefaultParserFeedback(
				DefaultParserFeedback.QUIET));

		return parseFormData(parser);
	}

	/**
	 * Reads the first form of the page as a WAYF form with its select list.
	 */
	private static WayfData parseWayfData(Parser parser) throws ParserException {
		NodeList l = parser
				.extractAllNodesThatMatch(new NodeClassFilter(FormTag.class));

		// Only the first form is read; any later forms are ignored.
		FormTag wayfForm = (FormTag) l.elementAt(0);

		String method = wayfForm.getFormMethod();
		String location = wayfForm.getFormLocation();
		Node[] nodes = wayfForm.getFormInputs().toNodeArray();
		InputTag[] inputList = new InputTag[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof InputTag) {
				inputList[i] = (InputTag) nodes[i];
			}
		}

		// The select's name attribute and option tags are passed to WayfData along with the form's
		// method, location and inputs.
		SelectTag select = getSelectNode(wayfForm);

		String selectName = select.getAttribute("name");
		OptionTag[] options = select.getOptionTags();

		return new WayfData(method, location, selectName, options, inputList);
	}

	public static WayfData parseWayfData(String inputHtml)
			throws ParserException {
		Lexer mLexer = new Lexer(new Page(inputHtml));
		Parser parser = new Parser(mLexer, new DefaultParserFeedback(
				DefaultParserFeedback.QUIET));

		return parseWayfData(parser);
	}

	/**
	 * The argument is handed to the Parser constructor, which accepts a URL or file name.
	 * Construction errors are logged and rethrown as HtmlParseException.
	 */
	public FormData[] parseFormDataFromHTMLFile(String inputHtmlFile)
			throws Exception {
		Parser parser = null;
		try {
			parser = new Parser(inputHtmlFile);
		} catch (Exception e) {
			log.error("Fail to parse html file.", e);
			throw new HtmlParseException("Fail to parse html file " + inputHtmlFile, e);
		}
		return parseFormData(parser);
	}

	public WayfData parseWayfDataFromHTMLFile(String inputHtmlFile)
			throws Exception {
		Parser parser = null;
		try {
			parser = new Parser(inputHtmlFile);
		} catch (Exception e) {
			log.error("Fail to parse html file.", e);
			throw new HtmlParseException("Fail to parse html file " + inputHtmlFile, e);
		}
		return parseWayfData(parser);
	}

	/**
	 * Returns the first select tag below the given node, or null if none.
	 */
	private static SelectTag getSelectNode(Node node) {
		NodeTreeWalker walker = new NodeTreeWalker(node);
		while (walker.hasMoreNodes()) {
			Node n = walker.nextNode();
			if (n instanceof SelectTag) {
				return (SelectTag) n;
			}
		}
		return null;
	}
}
