package jetbrains.youtrack.api.parser

/** A parsed search query, as the parser gives it to the request builder. */
interface IParseResult
