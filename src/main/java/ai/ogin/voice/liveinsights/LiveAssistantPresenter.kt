/*
 * Turns a LiveAssistantSnapshot into a LiveAssistantPresentation of ready-to-show Japanese text
 * for the live translation and insight panels. present is the only entry point. It first maps
 * translations and insights into row presentations, dropping a whole list when its status means no
 * provider is usable. It then derives the status label, headlines and messages from the statuses,
 * passing along whether each filtered list came out empty. The object holds no state, and
 * translation rows and evidence rows share one formatter for monotonic microsecond timestamps.
 */
package ai.ogin.voice.liveinsights

import java.util.Locale

object LiveAssistantPresenter {
    fun present(snapshot: LiveAssistantSnapshot): LiveAssistantPresentation {
        // Translations are hidden for NOT_CONFIGURED and MODEL_REQUIRED even when the snapshot
        // still carries some, so the UI never shows stale rows while translation is unusable.
        val translations = if (
            snapshot.translationStatus == LiveTranslationStatus.NOT_CONFIGURED ||
            snapshot.translationStatus == LiveTranslationStatus.MODEL_REQUIRED
        ) {
            emptyList()
        } else {
            snapshot.translations.map { translation ->
                presentTranslation(snapshot, translation)
            }
        }
        // Insights are dropped only for NOT_CONFIGURED; every other insight status keeps whatever
        // the snapshot holds.
        val insights = if (snapshot.insightStatus == LiveInsightStatus.NOT_CONFIGURED) {
            emptyList()
        } else {
            snapshot.insights.map { insight ->
                presentInsight(insight)
            }
        }
        // The isEmpty flags are taken from the filtered lists, not the raw snapshot lists.
        // translationOutputVisible needs both a configured provider and one of the active or
        // paused statuses, so STOPPED, NOT_CONFIGURED and MODEL_REQUIRED always hide the output
        // area.
        return LiveAssistantPresentation(
            translationStatusLabel = translationStatusLabel(snapshot.translationStatus),
            captionHeadline = captionHeadline(snapshot.translationStatus),
            captionMessage = captionMessage(
                snapshot.translationStatus,
                translations.isEmpty()
            ),
            insightHeadline = insightHeadline(
                snapshot.insightProviderKind,
                snapshot.insightStatus
            ),
            insightMessage = insightMessage(
                snapshot.insightProviderKind,
                snapshot.insightStatus,
                insights.isEmpty()
            ),
            translationOutputVisible = snapshot.translationProviderConfigured &&
                snapshot.translationStatus in setOf(
                LiveTranslationStatus.CONNECTING,
                LiveTranslationStatus.LIVE,
                LiveTranslationStatus.RETRYING,
                LiveTranslationStatus.DEGRADED,
                LiveTranslationStatus.PAUSED
            ),
            translations = translations,
            insights = insights
        )
    }

    /**
     * The time label comes from the source segment's start. The source quote is kept only in
     * SOURCE_AND_TRANSLATION view mode; in any other mode sourceText is null and the row shows
     * just the translation.
     */
    private fun presentTranslation(
        snapshot: LiveAssistantSnapshot,
        translation: LiveTranslation
    ) = LiveTranslationPresentation(
        translationId = translation.translationId,
        sourceSegmentId = translation.source.sourceSegmentId,
        sourceTimeLabel = formatTime(translation.source.startMonotonicUs),
        sourceText = if (
            snapshot.preferences.viewMode == LiveTranslationViewMode.SOURCE_AND_TRANSLATION
        ) {
            translation.source.quote
        } else {
            null
        },
        translatedText = translation.translatedText
    )

    /**
     * Each evidence reference gets its own time label from its own start. Owner and due-date
     * labels exist only for ACTION items. A missing owner or date becomes an explicit
     * "unconfirmed" label instead of null, so an ACTION row always shows both lines.
     */
    private fun presentInsight(insight: LiveInsight) =
        LiveInsightPresentation(
            insightId = insight.insightId,
            typeLabel = when (insight.type) {
                LiveInsightType.POINT -> "要点"
                LiveInsightType.DECISION -> "決定"
                LiveInsightType.ACTION -> "アクション"
                LiveInsightType.UNRESOLVED -> "未解決"
            },
            text = insight.text,
            evidence = insight.evidence.map { reference ->
                LiveEvidencePresentation(
                    sourceSegmentId = reference.sourceSegmentId,
                    timeLabel = formatTime(reference.startMonotonicUs),
                    quote = reference.quote
                )
            },
            ownerLabel = if (insight.type == LiveInsightType.ACTION) {
                insight.owner?.let { owner -> "担当者: $owner" } ?: "担当者: 未確認"
            } else {
                null
            },
            dueDateLabel = if (insight.type == LiveInsightType.ACTION) {
                insight.dueDate?.let { dueDate -> "期限: $dueDate" } ?: "期限: 未確認"
            } else {
                null
            }
        )

    /**
     * This when is an exhaustive expression over the enum, so adding a status fails to compile
     * until it gets a label here and in the two functions below.
     */
    private fun translationStatusLabel(status: LiveTranslationStatus) = when (status) {
        LiveTranslationStatus.NOT_CONFIGURED -> "未設定"
        LiveTranslationStatus.MODEL_REQUIRED -> "モデル準備が必要"
        LiveTranslationStatus.CONNECTING -> "接続中"
        LiveTranslationStatus.LIVE -> "ライブ"
        LiveTranslationStatus.RETRYING -> "再接続中"
        LiveTranslationStatus.DEGRADED -> "更新遅延"
        LiveTranslationStatus.PAUSED -> "一時停止"
        LiveTranslationStatus.STOPPED -> "終了"
    }

    private fun captionHeadline(status: LiveTranslationStatus) = when (status) {
        LiveTranslationStatus.NOT_CONFIGURED -> "翻訳はまだ設定されていません"
        LiveTranslationStatus.MODEL_REQUIRED -> "翻訳モデルの準備が必要です"
        LiveTranslationStatus.CONNECTING -> "翻訳を準備しています"
        LiveTranslationStatus.LIVE -> "ライブ翻訳"
        LiveTranslationStatus.RETRYING -> "翻訳へ再接続しています"
        LiveTranslationStatus.DEGRADED -> "翻訳の更新が遅れています"
        LiveTranslationStatus.PAUSED -> "翻訳を一時停止しています"
        LiveTranslationStatus.STOPPED -> "翻訳を終了しました"
    }

    /**
     * isEmpty only matters for LIVE, where it chooses between a waiting message and the normal
     * mapping message.
     */
    private fun captionMessage(
        status: LiveTranslationStatus,
        isEmpty: Boolean
    ) = when (status) {
        LiveTranslationStatus.NOT_CONFIGURED ->
            "字幕は利用できます。翻訳方式が決まるまで原文を表示します。"
        LiveTranslationStatus.MODEL_REQUIRED ->
            "Androidの翻訳設定で対象言語を準備すると、端末内で利用できます。録音と字幕は継続します。"
        LiveTranslationStatus.CONNECTING ->
            "接続できるまで原文を表示します。"
        LiveTranslationStatus.LIVE ->
            if (isEmpty) {
                "翻訳する発話を待っています。"
            } else {
                "原文の時刻と対応付けて表示しています。"
            }
        LiveTranslationStatus.RETRYING ->
            "録音と原文字幕は継続します。翻訳は接続後に更新します。"
        LiveTranslationStatus.DEGRADED ->
            "録音は継続中です。翻訳に遅れがある可能性があります。"
        LiveTranslationStatus.PAUSED -> "録音と原文字幕は継続します。"
        LiveTranslationStatus.STOPPED -> "保存済みの翻訳を確認できます。"
    }

    /**
     * Branch order matters. NOT_CONFIGURED wins whatever the kind. LOCAL_EXTRACTIVE then gets the
     * on-device headlines, and every other kind falls through to the legacy-method headlines.
     */
    private fun insightHeadline(
        kind: LiveInsightProviderKind,
        status: LiveInsightStatus
    ): String = when {
        status == LiveInsightStatus.NOT_CONFIGURED -> "AI要点はまだ利用できません"
        kind == LiveInsightProviderKind.LOCAL_EXTRACTIVE &&
            status == LiveInsightStatus.WAITING_FOR_TRANSCRIPT -> "ライブ要点（端末内）を待機中"
        kind == LiveInsightProviderKind.LOCAL_EXTRACTIVE &&
            status == LiveInsightStatus.LIVE -> "ライブ要点（端末内）"
        kind == LiveInsightProviderKind.LOCAL_EXTRACTIVE &&
            status == LiveInsightStatus.DEGRADED -> "ライブ要点（端末内）の更新が遅れています"
        // This branch is reached for LOCAL_EXTRACTIVE only with STOPPED, because the other
        // statuses matched above; the final else plays the same role for the other kinds.
        kind == LiveInsightProviderKind.LOCAL_EXTRACTIVE -> "ライブ要点（端末内）を終了しました"
        status == LiveInsightStatus.WAITING_FOR_TRANSCRIPT -> "ライブAI要点（旧方式）を待機中"
        status == LiveInsightStatus.LIVE -> "ライブAI要点（旧方式）"
        status == LiveInsightStatus.DEGRADED -> "ライブAI要点（旧方式）の更新が遅れています"
        else -> "ライブAI要点（旧方式）を終了しました"
    }

    /**
     * kind changes the text only for LIVE with a non-empty list, where LOCAL_EXTRACTIVE adds the
     * note that extraction is on-device and deterministic.
     */
    private fun insightMessage(
        kind: LiveInsightProviderKind,
        status: LiveInsightStatus,
        isEmpty: Boolean
    ) = when (status) {
        LiveInsightStatus.NOT_CONFIGURED -> "方式が決まるまで、生成された要点として表示しません。"
        LiveInsightStatus.WAITING_FOR_TRANSCRIPT -> "安定した字幕から、根拠付きの要点を作成します。"
        LiveInsightStatus.LIVE ->
            if (isEmpty) {
                "要点として抽出できる安定した発言を待っています。"
            } else if (kind == LiveInsightProviderKind.LOCAL_EXTRACTIVE) {
                "端末内の決定的な抽出です。各項目から元の発言を確認できます。"
            } else {
                "各項目から元の発言を確認できます。"
            }
        LiveInsightStatus.DEGRADED ->
            "録音と字幕は継続しています。表示中の根拠も確認してください。"
        LiveInsightStatus.STOPPED ->
            "担当者や期限が未確認の項目は、そのまま明示します。"
    }

    /**
     * Integer division drops sub-second parts, and the hours field appears only from one hour up.
     * For example, 3_725_000_000 µs is 3725 s, which gives "1:02:05", while 65_000_000 µs gives
     * "01:05". Locale.ROOT keeps ASCII digits whatever the device locale is.
     */
    private fun formatTime(monotonicUs: Long): String {
        val totalSeconds = monotonicUs / 1_000_000L
        val hours = totalSeconds / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
        }
    }
}
