/*
 * Runs issue commands over REST: applying them, running them as another user, refusing them by
 * rights or bad input, and the completion and underline endpoints. Each test makes its own project
 * and issue, and reads the issue's XML to see the fields a command changed.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandResourceTest {
    private val root = Client()

    /**
     * The issue as XML, whose attributes show its field values.
     */
    private fun fields(issue: String) = root.get("/issue/byid/$issue").body

    @Test
    fun `commands change issues, comment and tag them, as the caller or another user`() {
        newProject("CMD")
        val issue = root.newIssue("CMD", "summary=Commanded")
        // One command sets three fields at once: State Fixed, priority Critical and Fix versions
        // 1.0.
        assertEquals(200, root.call("POST", "/issue/$issue/execute?command=State%20Fixed%20Critical%20Fix%20versions%201.0").status)
        assertTrue(fields(issue).let { it.contains("state=\"Fixed\"") && it.contains("priority=\"Critical\"") && it.contains("fixedVersion=\"1.0\"") })
        // "Fix versions 2.0 remove Fix versions 1.0" swaps the version, and the braces (%7B, %7D)
        // keep "to do" as one tag.
        assertEquals(200, root.call("POST", "/issue/$issue/execute?command=Fix%20versions%202.0%20remove%20Fix%20versions%201.0%20tag%20%7Bto%20do%7D").status)
        assertTrue(fields(issue).contains("fixedVersion=\"2.0\""))
        assertTrue(root.get("/issue/$issue/tags").body.contains("<tag>to do</tag>"))

        // The /issue/execute/{id} form with only a comment answers the plain text "Command
        // applied: comment".
        assertEquals("Command applied: comment", root.call("POST", "/issue/execute/$issue?comment=looked%20at&group=All%20Users").body)
        newUser("cmd-user")
        // runAs makes cmd-user the comment's author, and an unknown runAs login answers 404.
        assertEquals(200, root.call("POST", "/issue/$issue/execute?command=comment&comment=as%20another&runAs=cmd-user").status)
        assertTrue(root.get("/issue/$issue/comment").body.let { it.contains("author=\"root\"") && it.contains("author=\"cmd-user\"") })
        assertEquals(404, root.call("POST", "/issue/$issue/execute?command=comment&comment=x&runAs=nobody").status)

        // An unknown value answers 400 with the message as the body. A bare "1.0" is also 400, and
        // the state stays Fixed.
        val bad = root.call("POST", "/issue/$issue/execute?command=State%20Sleeping")
        assertEquals(400, bad.status)
        assertEquals("Unknown value for State: Sleeping", bad.body)
        assertEquals(400, root.call("POST", "/issue/$issue/execute?command=1.0").status)
        assertTrue(fields(issue).contains("state=\"Fixed\""))
    }

    @Test
    fun `a user needs rights to run as another and to change fields`() {
        newProject("CMU")
        val issue = root.newIssue("CMU", "summary=Guarded")
        val user = newUser("cmd-reader")
        newGroupWith("cmd-readers", "READ_ISSUE")
        root.call("POST", "/admin/user/cmd-reader/group/cmd-readers")
        // With only READ_ISSUE, runAs answers 403, a field change 400 and a comment 200; a call
        // without credentials answers 401.
        assertEquals(403, user.call("POST", "/issue/$issue/execute?command=comment&comment=x&runAs=root").status)
        assertEquals(400, user.call("POST", "/issue/$issue/execute?command=Priority%20Minor").status)
        assertEquals(200, user.call("POST", "/issue/$issue/execute?command=comment&comment=read%20it").status)
        assertEquals(401, Client(null).call("POST", "/issue/$issue/execute?command=comment").status)
    }

    @Test
    fun `commands are completed and underlined for issues or a query`() {
        newProject("CMS")
        val issue = root.newIssue("CMS", "summary=Suggested")
        // caret=11 is the end of "Priority Ma", so completion offers Major, lists recent commands
        // and styles the field name.
        val intellisense = root.get("/issue/$issue/execute/intellisense?command=Priority%20Ma&caret=11").body
        assertTrue(intellisense.contains("<option>Major</option>") && intellisense.contains("<description>Recent commands</description>"), intellisense)
        assertTrue(intellisense.contains("<styleClass>field</styleClass>"), intellisense)
        assertTrue(root.get("/issue/$issue/execute/intellisense?command=Fix&caret=3").body.contains("<option>Fix versions</option>"))
        val critical = root.get("/issue/$issue/execute/intellisense?command=Critic&caret=6").body
        assertTrue(critical.contains("<option>Critical</option><styleClass>value</styleClass>"), critical)
        // A braced value holding a space and an apostrophe is accepted as one value.
        assertEquals(200, root.call("POST", "/issue/$issue/execute?command=state%20%7Bwon't%20fix%7D").status)

        val suggest = root.get("/command/suggest?issueIds=$issue&command=sta&caret=3", json = true).body
        assertTrue(suggest.contains(""""option":"State""""), suggest)
        // Underline ranges: "State" spans 0 to 5 as a field (type 1) and "Nope" spans 6 to 10 as
        // an error (type 3).
        val underline = root.get("/command/underline?issueIds=$issue&command=State%20Nope").body
        assertTrue(underline.contains("<start>0</start><end>5</end><type>1</type><style>field</style>") &&
            underline.contains("<start>6</start><end>10</end><type>3</type><style>error</style>"), underline)
        // Commands can also be checked against a query instead of issue ids. With noIssuesContext
        // the last endpoint describes "Type: Bug" without error and gives no description for Nope.
        assertTrue(root.get("/command/underlineAndSuggest?query=project:%20CMS&command=Type%20B&caret=6").body.contains("<option>Bug</option>"))
        val all = root.get("/command/underlineAndSuggestAndCommands?folder=CMS&noIssuesContext=true&command=Type%20Bug%20Nope", json = true).body
        assertTrue(all.contains(""""desc":"Type: Bug","error":false,"isDelete":false"""), all)
        assertTrue(!all.contains(""""desc":"Nope""""), all)
    }
}
