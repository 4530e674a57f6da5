/*
 * Turns stable transcript segments into typed insights (action, decision, unresolved or point)
 * using only regular-expression rules. extract drops unstable segments, orders the rest
 * deterministically and hands each to extractOne. extractOne normalizes the text, rejects
 * questions, quotes, negations and other ineligible lines through isEligible, and classifies what
 * remains. For actions it also pulls an owner and an ISO due date. Every insight gets a hash id
 * built from the source identity and the extracted fields, so the same input always yields the
 * same ids, and the class keeps no state between calls.
 */
package ai.ogin.voice.liveinsights

import java.time.LocalDate

class LocalExtractiveInsightProvider {
    fun extract(sourceSegments: List<LiveAssistantSourceSegment>): List<LiveInsight> {
        // More than 128 segments throws IllegalArgumentException rather than truncating, so
        // callers must window their input; an empty list returns an empty list.
        require(sourceSegments.size <= MAX_INPUT_SEGMENTS) { "source segment window is oversized" }
        // Insertion order keeps the output in sorted source order, and keying by insightId
        // collapses duplicates.
        val output = LinkedHashMap<String, LiveInsight>()
        // Sorting by session, version, start time, segment id and revision makes the output
        // independent of input order, which the first-wins dedup and the 32-item cap both rely on.
        sourceSegments.asSequence()
            .filter { it.stability == LiveSourceStability.STABLE }
            .sortedWith(
                compareBy(
                    LiveAssistantSourceSegment::sessionId,
                    LiveAssistantSourceSegment::liveVersion,
                    LiveAssistantSourceSegment::startMonotonicUs,
                    LiveAssistantSourceSegment::segmentId,
                    LiveAssistantSourceSegment::revision,
                ),
            )
            .forEach { segment ->
                if (output.size < MAX_OUTPUT_INSIGHTS) {
                    // putIfAbsent keeps the earliest insight for a repeated id. Once 32 insights
                    // exist, the remaining segments are still visited but produce nothing.
                    extractOne(segment)?.let { output.putIfAbsent(it.insightId, it) }
                }
            }
        return output.values.toList()
    }
    private fun extractOne(source: LiveAssistantSourceSegment): LiveInsight? {
        // The text is trimmed and capped at 4096 chars before one leading bullet or list number is
        // removed, so " - 3) Task: x" becomes "3) Task: x".
        val normalized = safePrefix(source.text.trim(), MAX_SCANNED_CHARS).stripLeadingDecoration()
        if (!isEligible(normalized)) return null
        // Eligible text that matches no label or statement defaults to POINT.
        val type = classify(normalized) ?: LiveInsightType.POINT
        val displayText = safePrefix(normalized, 1024).trimEnd()
        if (displayText.isBlank()) return null
        // Owner and due date are parsed only for actions; other types always carry null for both.
        val owner = if (type == LiveInsightType.ACTION) parseOwner(displayText) else null
        val dueDate = if (type == LiveInsightType.ACTION) parseDueDate(displayText) else null
        // The id hashes the display text after the 1024-char cap, so it matches what is shown.
        val insightId =
            stableInsightId(
                source = source,
                type = type,
                text = displayText,
                owner = owner,
                dueDate = dueDate,
            )
        return LiveInsight(
            insightId = insightId,
            sessionId = source.sessionId,
            sourceLiveVersion = source.liveVersion,
            type = type,
            text = displayText,
            evidence =
                listOf(
                    LiveEvidenceReference.fromStableSource(
                        source = source,
                        quote = displayText,
                    ),
                ),
            owner = owner,
            dueDate = dueDate,
        )
    }

    private fun classify(text: String): LiveInsightType? =
        when {
            // Branch order decides conflicts: an action label wins over any decision or unresolved
            // wording later in the line. Labels are anchored at the start, while
            // UNRESOLVED_STATEMENT matches anywhere, so "The schema remains open" becomes
            // UNRESOLVED.
            ACTION_LABEL.containsMatchIn(text) -> LiveInsightType.ACTION
            DECISION_LABEL.containsMatchIn(text) || DECISION_STATEMENT.containsMatchIn(text) ->
                LiveInsightType.DECISION
            UNRESOLVED_LABEL.containsMatchIn(text) ||
                UNRESOLVED_STATEMENT.containsMatchIn(text) -> LiveInsightType.UNRESOLVED
            POINT_LABEL.containsMatchIn(text) -> LiveInsightType.POINT
            else -> null
        }

    private fun isEligible(text: String): Boolean {
        // The length is counted in UTF-16 chars after decoration is stripped.
        if (text.length < MIN_POINT_CHARS) return false
        // A trailing "?" or a leading interrogative or auxiliary word rejects the line, so "Will
        // ship on Friday" is dropped.
        if (QUESTION_END.containsMatchIn(text) || QUESTION_START.containsMatchIn(text)) return false
        if (EXAMPLE_OR_QUOTE_START.containsMatchIn(text) || REPORTED_QUOTE.containsMatchIn(text)) {
            return false
        }
        // Negation rejects even labeled lines: "Decision: not decided yet" returns false.
        if (NEGATED_CLASSIFICATION.containsMatchIn(text)) return false
        if (TODO_TOKEN.containsMatchIn(text) && !ACTION_LABEL.containsMatchIn(text)) return false
        // Words like "actionable" are tolerated only when classify finds a real label or
        // statement.
        if (PARTIAL_CLASSIFICATION_WORD.containsMatchIn(text) && classify(text) == null) {
            return false
        }
        return true
    }

    private fun parseOwner(text: String): String? {
        // The Japanese pattern is tried first, and the first pattern with a capture wins. In
        // "Task: deploy, owner: ops team, due: …", the lazy group stops at the comma and yields
        // "ops team".
        val raw =
            sequenceOf(JAPANESE_OWNER, ENGLISH_OWNER)
                .mapNotNull { pattern -> pattern.find(text)?.groupValues?.getOrNull(1)?.trim() }
                .firstOrNull()
                ?: return null
        val cleaned =
            raw.trimEnd('。', '.', '、', ',', '，', ';', '；', '|')
        // Placeholder owners such as "TBD", "none" or "-" give null, but only when they are the
        // whole value, because matches is anchored; "TBD later" is kept.
        return cleaned
            .takeIf { it.isNotBlank() && it.length <= 256 }
            ?.takeUnless { UNKNOWN_METADATA.matches(it) }
    }

    private fun parseDueDate(text: String): String? {
        val raw =
            sequenceOf(JAPANESE_DUE_DATE, ENGLISH_DUE_DATE)
                .mapNotNull { pattern -> pattern.find(text)?.groupValues?.getOrNull(1) }
                .firstOrNull()
                ?: return null
        // The regex guarantees only the digit shape. LocalDate.parse rejects a 13th month or a
        // 30th of February, and the round-trip check rejects any value whose canonical form
        // differs. Every failure becomes null rather than an exception.
        return runCatching { LocalDate.parse(raw) }
            .mapCatching { date ->
                require(date.toString() == raw)
                date.toString()
            }
            .getOrNull()
    }

    private fun stableInsightId(
        source: LiveAssistantSourceSegment,
        type: LiveInsightType,
        text: String,
        owner: String?,
        dueDate: String?,
    ): String {
        // Each field is written as length, colon, value, so ["ab","c"] gives "2:ab1:c" and
        // ["a","bc"] gives "1:a2:bc", and the two never collide. A null owner or due date becomes
        // "0:". Including revision and textSha256 means a revised segment gets a new id.
        val canonical =
            listOf(
                source.sessionId,
                source.liveVersion.toString(),
                source.segmentId,
                source.revision.toString(),
                source.textSha256,
                type.name,
                text,
                owner.orEmpty(),
                dueDate.orEmpty(),
            ).joinToString(separator = "") { field -> "${field.length}:$field" }
        return "insight-${LiveAssistantText.sha256(canonical)}"
    }

    /**
     * Only one marker is removed; "- 1. x" leaves "1. x".
     */
    private fun String.stripLeadingDecoration(): String = LEADING_DECORATION.replace(this, "").trim()

    private fun safePrefix(
        value: String,
        maximumChars: Int,
    ): String {
        // When maximumChars is 4 and index 3 holds a high surrogate, the result is the first 3
        // chars. A limit of 0 yields an empty string.
        if (value.length <= maximumChars) return value
        // Avoids cutting a surrogate pair in half.
        val boundary =
            if (maximumChars > 0 && value[maximumChars - 1].isHighSurrogate()) {
                maximumChars - 1
            } else {
                maximumChars
            }
        return value.substring(0, boundary)
    }

    companion object {
        /**
         * Public so callers can size windows before calling extract.
         */
        const val MAX_INPUT_SEGMENTS = 128
        const val MAX_OUTPUT_INSIGHTS = 32
        private const val MIN_POINT_CHARS = 6
        private const val MAX_SCANNED_CHARS = 4096

        /**
         * Matches -, *, • or a 1–3 digit number ending in "." or ")", and requires whitespace
         * after it.
         */
        private val LEADING_DECORATION =
            Regex("^(?:[-*•]|\\d{1,3}[.)])\\s+")
        /**
         * Every label pattern needs a colon and at least one non-space char after it. The Japanese
         * branch accepts a full-width colon; the English branch accepts only ":".
         */
        private val ACTION_LABEL =
            Regex(
                "^(?:(?:アクション(?:項目)?|対応事項|作業項目)\\s*[:：]|" +
                    "(?:action(?:\\s+item)?|task)\\s*:)\\s*\\S+",
                RegexOption.IGNORE_CASE,
            )
        private val DECISION_LABEL =
            Regex(
                "^(?:(?:決定事項|決定|合意事項)\\s*[:：]|" +
                    "(?:decision|resolved)\\s*:)\\s*\\S+",
                RegexOption.IGNORE_CASE,
            )
        private val UNRESOLVED_LABEL =
            Regex(
                "^(?:(?:未決事項|未解決事項|未解決|保留事項|要確認事項)\\s*[:：]|" +
                    "(?:unresolved|open\\s+item|pending\\s+item)\\s*:)\\s*\\S+",
                RegexOption.IGNORE_CASE,
            )
        private val POINT_LABEL =
            Regex(
                "^(?:(?:要点|ポイント|重要事項)\\s*[:：]|" +
                    "(?:key\\s+point|point|highlight)\\s*:)\\s*\\S+",
                RegexOption.IGNORE_CASE,
            )
        /**
         * The Japanese form must end the text or precede a period; the English form is anchored at
         * the start of the text.
         */
        private val DECISION_STATEMENT =
            Regex(
                "(?:に|を|で)(?:決定|確定|採用|合意)しました(?:[。.]|$)|" +
                    "^we\\s+(?:have\\s+)?(?:decided|agreed)\\s+(?:to|that|on)\\b",
                RegexOption.IGNORE_CASE,
            )
        private val UNRESOLVED_STATEMENT =
            Regex(
                "(?:は|が)(?:未決|未解決|保留)(?:です|となりました)(?:[。.]|$)|" +
                    "\\bremains?\\s+(?:unresolved|open|pending)\\b",
                RegexOption.IGNORE_CASE,
            )
        private val QUESTION_END =
            Regex(
                "[?？]\\s*$|(?:ですか|ますか|でしたか|ましたか|でしょうか)[。.]?\\s*$",
                RegexOption.IGNORE_CASE,
            )
        private val QUESTION_START =
            Regex(
                "^(?:what|when|where|who|why|how|do|does|did|is|are|was|were|can|could|will|would|should)\\b",
                RegexOption.IGNORE_CASE,
            )
        private val EXAMPLE_OR_QUOTE_START =
            Regex(
                "^(?:[\"'「『]|例(?:えば|示)?\\s*[:：]|たとえば\\b|" +
                    "example\\s*:|for\\s+example\\b|e\\.g\\.\\s*[:,])",
                RegexOption.IGNORE_CASE,
            )
        private val REPORTED_QUOTE =
            Regex("(?:と(?:言|述)いました|\\b(?:said|quoted)\\s+[\"'])", RegexOption.IGNORE_CASE)
        private val NEGATED_CLASSIFICATION =
            Regex(
                "(?:未決定|未確定|未合意|決定|確定|採用|合意)(?:して)?(?:いません|いない|しません|ではない)|" +
                    "\\b(?:not|never|no)\\s+(?:decided|agreed|approved|resolved|a\\s+decision)\\b|" +
                    "\\b(?:didn't|did\\s+not|haven't|have\\s+not|hasn't|has\\s+not)\\s+(?:decide|agree|approve|resolve)\\b",
                RegexOption.IGNORE_CASE,
            )
        private val TODO_TOKEN = Regex("\\btodo\\b", RegexOption.IGNORE_CASE)
        private val PARTIAL_CLASSIFICATION_WORD =
            Regex(
                "\\b(?:decisional|indecision|actionable|actionability|pointless|unresolvedness)\\b",
                RegexOption.IGNORE_CASE,
            )
        /**
         * The lookahead ends the owner at a separator, a due or deadline key, or the end of the
         * text, and the capture is capped at 64 chars.
         */
        private val JAPANESE_OWNER =
            Regex(
                "(?:担当者?|責任者)\\s*[:：=]\\s*" +
                    "([^,，;；|。]{1,64}?)" +
                    "(?=\\s*(?:[,，;；|。]|(?:期限|締切)\\s*[:：=]|$))",
            )
        private val ENGLISH_OWNER =
            Regex(
                "(?:owner|assignee)\\s*[:=]\\s*" +
                    "([^,;|.]{1,64}?)" +
                    "(?=\\s*(?:[,;|.]|(?:due(?:\\s+date)?|deadline)\\s*[:=]|$))",
                RegexOption.IGNORE_CASE,
            )
        /**
         * The lookahead needs whitespace, punctuation or the end of the text after the day, so a
         * longer digit run is not captured.
         */
        private val JAPANESE_DUE_DATE =
            Regex("(?:期限|締切)\\s*[:：=]\\s*(\\d{4}-\\d{2}-\\d{2})(?=$|[\\s,，;；|。])")
        private val ENGLISH_DUE_DATE =
            Regex(
                "(?:due(?:\\s+date)?|deadline)\\s*[:=]\\s*(\\d{4}-\\d{2}-\\d{2})(?=$|[\\s,;|.])",
                RegexOption.IGNORE_CASE,
            )
        /**
         * Used with matches, so only an exact placeholder rejects an owner.
         */
        private val UNKNOWN_METADATA =
            Regex("(?:未定|不明|なし|unknown|tbd|none|-)", RegexOption.IGNORE_CASE)
    }
}
