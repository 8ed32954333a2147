package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.apache.commons.lang.StringEscapeUtils
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.AttributeProvider
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.text.TextContentRenderer
import webr.framework.url.UrlUtil

/** Renders markdown with commonmark; other text is escaped and keeps its line breaks. */
class MarkupRenderBuilder {
    private var markdown = false
    private var absoluteLinks = false
    private var noJs = false

    fun contextIssue(issue: XdIssue) = this

    /** Stack traces are always shown whole. */
    fun expandStacktraces(expand: Boolean) = this

    /** Links to this server's paths start with the base URL. */
    fun absoluteLinks() = apply { absoluteLinks = true }

    /** Raw HTML is escaped and script links are dropped. */
    fun noJs() = apply { noJs = true }

    fun markdown(enabled: Boolean) = apply { markdown = enabled }

    fun render(issue: XdIssue): String = render(issue.description).orEmpty()

    fun render(text: String?): String? = text?.let {
        if (!markdown) return StringEscapeUtils.escapeHtml(it).replace("\n", "<br/>")
        HtmlRenderer.builder().escapeHtml(noJs).sanitizeUrls(noJs).attributeProviderFactory { AttributeProvider { _, _, attributes ->
            listOf("href", "src").forEach { name ->
                attributes[name]?.takeIf { absoluteLinks && it.startsWith("/") }?.let { attributes[name] = UrlUtil.baseUrl + it }
            }
        } }.build().render(Parser.builder().build().parse(it))
    }

    /** The description as plain text. */
    fun removeMarkup(issue: XdIssue): String = issue.description.orEmpty().let {
        if (markdown) TextContentRenderer.builder().build().render(Parser.builder().build().parse(it)) else it
    }
}

object MarkupRenderFactory {
    fun createBuilder() = MarkupRenderBuilder()
}

val markupRenderFactory = MarkupRenderFactory
