package ai.ogin.voice;

public final class R {
    private R() {
    }

    public static final class color {
        public static int card = 0x7F010000;
        public static int divider = 0x7F010001;
        public static int glass_border = 0x7F010002;
        public static int icon_background = 0x7F010003;
        public static int ink = 0x7F010004;
        public static int muted_ink = 0x7F010005;
        public static int primary = 0x7F010006;
        public static int primary_dark = 0x7F010007;
        public static int primary_soft = 0x7F010008;
        public static int product_dark = 0x7F010009;
        public static int product_green = 0x7F01000A;
        public static int product_purple = 0x7F01000B;
        public static int record = 0x7F01000C;
        public static int record_soft = 0x7F01000D;
        public static int secondary = 0x7F01000E;
        public static int surface = 0x7F01000F;
        public static int voice_sky = 0x7F010010;
        public static int warning = 0x7F010011;
        public static int warning_soft = 0x7F010012;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_padding = 0x7F020000;
        public static int screen_padding = 0x7F020001;
        public static int space_large = 0x7F020002;
        public static int space_medium = 0x7F020003;
        public static int space_small = 0x7F020004;
        public static int touch_target = 0x7F020005;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ambient_glass_source = 0x7F030000;
        public static int app_background = 0x7F030001;
        public static int card_background = 0x7F030002;
        public static int compact_glass_background = 0x7F030003;
        public static int connection_pill_background = 0x7F030004;
        public static int connection_pill_recording_background = 0x7F030005;
        public static int connection_pill_warning_background = 0x7F030006;
        public static int field_background = 0x7F030007;
        public static int glass_dock_background = 0x7F030008;
        public static int glass_orb_blue = 0x7F030009;
        public static int glass_orb_violet = 0x7F03000A;
        public static int glass_sheet_background = 0x7F03000B;
        public static int ic_launcher_foreground = 0x7F03000C;
        public static int ic_product_add = 0x7F03000D;
        public static int ic_product_archive = 0x7F03000E;
        public static int ic_product_back = 0x7F03000F;
        public static int ic_product_book = 0x7F030010;
        public static int ic_product_brand = 0x7F030011;
        public static int ic_product_check = 0x7F030012;
        public static int ic_product_delete = 0x7F030013;
        public static int ic_product_headphones = 0x7F030014;
        public static int ic_product_home = 0x7F030015;
        public static int ic_product_lockup = 0x7F030016;
        public static int ic_product_mic = 0x7F030017;
        public static int ic_product_more = 0x7F030018;
        public static int ic_product_note = 0x7F030019;
        public static int ic_product_notification = 0x7F03001A;
        public static int ic_product_pause = 0x7F03001B;
        public static int ic_product_play = 0x7F03001C;
        public static int ic_product_save = 0x7F03001D;
        public static int ic_product_search = 0x7F03001E;
        public static int ic_product_settings = 0x7F03001F;
        public static int ic_product_share = 0x7F030020;
        public static int ic_product_status = 0x7F030021;
        public static int ic_product_stop = 0x7F030022;
        public static int ic_product_transcript = 0x7F030023;
        public static int ic_product_upload = 0x7F030024;
        public static int info_surface_background = 0x7F030025;
        public static int opaque_card_background = 0x7F030026;
        public static int opaque_dock_background = 0x7F030027;
        public static int preview_badge_background = 0x7F030028;
        public static int primary_button_background = 0x7F030029;
        public static int product_action_blue = 0x7F03002A;
        public static int product_action_green = 0x7F03002B;
        public static int product_action_purple = 0x7F03002C;
        public static int product_dark_panel = 0x7F03002D;
        public static int product_device_card = 0x7F03002E;
        public static int product_device_cell = 0x7F03002F;
        public static int product_field = 0x7F030030;
        public static int product_icon_orb = 0x7F030031;
        public static int product_nav_background = 0x7F030032;
        public static int product_primary_button = 0x7F030033;
        public static int product_record_circle = 0x7F030034;
        public static int record_button_background = 0x7F030035;
        public static int secondary_button_background = 0x7F030036;
        public static int segmented_selected_background = 0x7F030037;
        public static int segmented_track_background = 0x7F030038;
        public static int segmented_unselected_background = 0x7F030039;
        public static int stop_button_background = 0x7F03003A;
        public static int transcript_surface_background = 0x7F03003B;
        public static int warning_surface_background = 0x7F03003C;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountBackButton = 0x7F040000;
        public static int accountButton = 0x7F040001;
        public static int accountCancelPairingButton = 0x7F040002;
        public static int accountClearButton = 0x7F040003;
        public static int accountCopyUrlButton = 0x7F040004;
        public static int accountErrorLabel = 0x7F040005;
        public static int accountIdentityEmail = 0x7F040006;
        public static int accountIdentityName = 0x7F040007;
        public static int accountLoginButton = 0x7F040008;
        public static int accountLogoutButton = 0x7F040009;
        public static int accountOpenBrowserButton = 0x7F04000A;
        public static int accountPairingCard = 0x7F04000B;
        public static int accountPairingStatus = 0x7F04000C;
        public static int accountPairingUrl = 0x7F04000D;
        public static int accountPlanLabel = 0x7F04000E;
        public static int accountRefreshButton = 0x7F04000F;
        public static int accountRoot = 0x7F040010;
        public static int accountStateMessage = 0x7F040011;
        public static int accountStatusCard = 0x7F040012;
        public static int accountUserCode = 0x7F040013;
        public static int activeActions = 0x7F040014;
        public static int advancedDetailsPanel = 0x7F040015;
        public static int advancedToggleButton = 0x7F040016;
        public static int afterMeetingContainer = 0x7F040017;
        public static int ambientGlassLayer = 0x7F040018;
        public static int appRoot = 0x7F040019;
        public static int appTitle = 0x7F04001A;
        public static int autoChannelButton = 0x7F04001B;
        public static int backgroundRecordingBanner = 0x7F04001C;
        public static int beforeMeetingContainer = 0x7F04001D;
        public static int channelCheckButton = 0x7F04001E;
        public static int channelModeSpinner = 0x7F04001F;
        public static int connectionSummary = 0x7F040020;
        public static int controlDock = 0x7F040021;
        public static int deviceDetail = 0x7F040022;
        public static int dictionaryAddButton = 0x7F040023;
        public static int dictionaryBackButton = 0x7F040024;
        public static int dictionaryCategorySpinner = 0x7F040025;
        public static int dictionaryCountLabel = 0x7F040026;
        public static int dictionaryDisplayInput = 0x7F040027;
        public static int dictionaryEditorErrorLabel = 0x7F040028;
        public static int dictionaryEmptyLabel = 0x7F040029;
        public static int dictionaryErrorLabel = 0x7F04002A;
        public static int dictionaryList = 0x7F04002B;
        public static int dictionaryMemoInput = 0x7F04002C;
        public static int dictionaryPrioritySpinner = 0x7F04002D;
        public static int dictionaryReadingInput = 0x7F04002E;
        public static int dictionaryRoot = 0x7F04002F;
        public static int dictionarySearchInput = 0x7F040030;
        public static int djiHardwareStatus = 0x7F040031;
        public static int duringMeetingContainer = 0x7F040032;
        public static int errorMessage = 0x7F040033;
        public static int finalizeRecoveryButton = 0x7F040034;
        public static int formatProbeStatus = 0x7F040035;
        public static int gainSeekBar = 0x7F040036;
        public static int gainValueLabel = 0x7F040037;
        public static int handoffCard = 0x7F040038;
        public static int handoffStatus = 0x7F040039;
        public static int historyArchiveToggle = 0x7F04003A;
        public static int historyBackButton = 0x7F04003B;
        public static int historyButton = 0x7F04003C;
        public static int historyCountLabel = 0x7F04003D;
        public static int historyEmptyLabel = 0x7F04003E;
        public static int historyList = 0x7F04003F;
        public static int historyRoot = 0x7F040040;
        public static int historySearchInput = 0x7F040041;
        public static int historySyncConflictsButton = 0x7F040042;
        public static int historyWarning = 0x7F040043;
        public static int homeActionFirstRow = 0x7F040044;
        public static int homeActionSecondRow = 0x7F040045;
        public static int homeDictionaryAction = 0x7F040046;
        public static int homeInputLevelMeter = 0x7F040047;
        public static int homeInputLevelPanel = 0x7F040048;
        public static int homeInputLevelValue = 0x7F040049;
        public static int homeNotesAction = 0x7F04004A;
        public static int homeRecordAction = 0x7F04004B;
        public static int homeUploadAction = 0x7F04004C;
        public static int inputSpinner = 0x7F04004D;
        public static int leftLevel = 0x7F04004E;
        public static int levelPanel = 0x7F04004F;
        public static int liveAsrSetupButton = 0x7F040050;
        public static int liveAssistantDivider = 0x7F040051;
        public static int liveAssistantPanels = 0x7F040052;
        public static int liveAvailability = 0x7F040053;
        public static int liveBackButton = 0x7F040054;
        public static int liveHeaderRow = 0x7F040055;
        public static int liveInsightsPanel = 0x7F040056;
        public static int liveInsightsPreview = 0x7F040057;
        public static int liveInsightsStatusLabel = 0x7F040058;
        public static int liveRecordingStatus = 0x7F040059;
        public static int liveStatusLabel = 0x7F04005A;
        public static int liveTranscriptList = 0x7F04005B;
        public static int liveTranscriptPreview = 0x7F04005C;
        public static int liveTranslationPanel = 0x7F04005D;
        public static int liveTranslationPreview = 0x7F04005E;
        public static int liveWaveform = 0x7F04005F;
        public static int mainContent = 0x7F040060;
        public static int mainScroll = 0x7F040061;
        public static int meetingDetailActionsContainer = 0x7F040062;
        public static int meetingDetailArchiveButton = 0x7F040063;
        public static int meetingDetailAudioStatus = 0x7F040064;
        public static int meetingDetailAudioSyncAlways = 0x7F040065;
        public static int meetingDetailAudioSyncChoices = 0x7F040066;
        public static int meetingDetailAudioSyncOnDemand = 0x7F040067;
        public static int meetingDetailAudioSyncQueueButton = 0x7F040068;
        public static int meetingDetailAudioSyncStatus = 0x7F040069;
        public static int meetingDetailAudioSyncTextOnly = 0x7F04006A;
        public static int meetingDetailBackButton = 0x7F04006B;
        public static int meetingDetailConfirmFinalButton = 0x7F04006C;
        public static int meetingDetailCreateActionButton = 0x7F04006D;
        public static int meetingDetailExpandFinalButton = 0x7F04006E;
        public static int meetingDetailFinalCounts = 0x7F04006F;
        public static int meetingDetailFinalDescription = 0x7F040070;
        public static int meetingDetailFinalExpanded = 0x7F040071;
        public static int meetingDetailFinalMinutes = 0x7F040072;
        public static int meetingDetailFinalStatus = 0x7F040073;
        public static int meetingDetailFinalSummary = 0x7F040074;
        public static int meetingDetailFinalTodos = 0x7F040075;
        public static int meetingDetailFinalTranscript = 0x7F040076;
        public static int meetingDetailLiveDifference = 0x7F040077;
        public static int meetingDetailMetadata = 0x7F040078;
        public static int meetingDetailNotice = 0x7F040079;
        public static int meetingDetailRefreshActionDraftsButton = 0x7F04007A;
        public static int meetingDetailRoot = 0x7F04007B;
        public static int meetingDetailSaveTitleButton = 0x7F04007C;
        public static int meetingDetailScroll = 0x7F04007D;
        public static int meetingDetailShareAudioButton = 0x7F04007E;
        public static int meetingDetailShareFinalButton = 0x7F04007F;
        public static int meetingDetailShareTranscriptButton = 0x7F040080;
        public static int meetingDetailStatusLabel = 0x7F040081;
        public static int meetingDetailTitleInput = 0x7F040082;
        public static int meetingDetailTranscriptPreview = 0x7F040083;
        public static int meetingDetailTranscriptStatus = 0x7F040084;
        public static int meetingDetailWarning = 0x7F040085;
        public static int meetingStageLabel = 0x7F040086;
        public static int monoChannelButton = 0x7F040087;
        public static int moreActionsButton = 0x7F040088;
        public static int noiseReductionReason = 0x7F040089;
        public static int noiseReductionSwitch = 0x7F04008A;
        public static int notificationButton = 0x7F04008B;
        public static int onlineMeetingAudioConsentButton = 0x7F04008C;
        public static int onlineMeetingAudioImportButton = 0x7F04008D;
        public static int onlineMeetingAudioPanel = 0x7F04008E;
        public static int onlineMeetingAudioStatusLabel = 0x7F04008F;
        public static int onlineMeetingAudioStopButton = 0x7F040090;
        public static int openCurrentMeetingButton = 0x7F040091;
        public static int pauseResumeButton = 0x7F040092;
        public static int permissionButton = 0x7F040093;
        public static int permissionStatus = 0x7F040094;
        public static int previewBadge = 0x7F040095;
        public static int recordButton = 0x7F040096;
        public static int recoverButton = 0x7F040097;
        public static int recoveryExplanation = 0x7F040098;
        public static int recoveryMeetingContainer = 0x7F040099;
        public static int refreshDevicesButton = 0x7F04009A;
        public static int resultsButton = 0x7F04009B;
        public static int rightLevel = 0x7F04009C;
        public static int settingsCloseButton = 0x7F04009D;
        public static int settingsLockReason = 0x7F04009E;
        public static int settingsPanel = 0x7F04009F;
        public static int settingsScrim = 0x7F0400A0;
        public static int settingsToggleButton = 0x7F0400A1;
        public static int shareButton = 0x7F0400A2;
        public static int softwareMuteButton = 0x7F0400A3;
        public static int sourceAndTranslationButton = 0x7F0400A4;
        public static int sourceControlButton = 0x7F0400A5;
        public static int speakerSeparationLabel = 0x7F0400A6;
        public static int stateLabel = 0x7F0400A7;
        public static int statusCard = 0x7F0400A8;
        public static int statusDetail = 0x7F0400A9;
        public static int stereoChannelButton = 0x7F0400AA;
        public static int stopButton = 0x7F0400AB;
        public static int syncConflictsBack = 0x7F0400AC;
        public static int syncConflictsCount = 0x7F0400AD;
        public static int syncConflictsEmpty = 0x7F0400AE;
        public static int syncConflictsList = 0x7F0400AF;
        public static int syncConflictsLoadMore = 0x7F0400B0;
        public static int syncConflictsRoot = 0x7F0400B1;
        public static int syncConflictsWarning = 0x7F0400B2;
        public static int timerLabel = 0x7F0400B3;
        public static int transcriptCard = 0x7F0400B4;
        public static int transcriptPreview = 0x7F0400B5;
        public static int translationCopyButton = 0x7F0400B6;
        public static int translationLanguageSpinner = 0x7F0400B7;
        public static int translationOnlyButton = 0x7F0400B8;
        public static int translationPauseButton = 0x7F0400B9;
        public static int translationSetupButton = 0x7F0400BA;
        public static int translationStatusLabel = 0x7F0400BB;
        public static int voiceInterpretationEchoWarning = 0x7F0400BC;
        public static int voiceInterpretationEnabledSwitch = 0x7F0400BD;
        public static int voiceInterpretationPanel = 0x7F0400BE;
        public static int voiceInterpretationPauseButton = 0x7F0400BF;
        public static int voiceInterpretationRateLabel = 0x7F0400C0;
        public static int voiceInterpretationRateSeekBar = 0x7F0400C1;
        public static int voiceInterpretationSpeakerSwitch = 0x7F0400C2;
        public static int voiceInterpretationStatusLabel = 0x7F0400C3;
        public static int voiceInterpretationVoiceSpinner = 0x7F0400C4;
        public static int voiceInterpretationVolumeLabel = 0x7F0400C5;
        public static int voiceInterpretationVolumeSeekBar = 0x7F0400C6;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_account = 0x7F050000;
        public static int activity_dictionary = 0x7F050001;
        public static int activity_history = 0x7F050002;
        public static int activity_main = 0x7F050003;
        public static int activity_meeting_detail = 0x7F050004;
        public static int activity_sync_conflicts = 0x7F050005;
        public static int dialog_dictionary_entry = 0x7F050006;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F060000;
        public static int ic_launcher_round = 0x7F060001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_pause = 0x7F070000;
        public static int action_resume = 0x7F070001;
        public static int action_stop = 0x7F070002;
        public static int app_name = 0x7F070003;
        public static int recording_channel_description = 0x7F070004;
        public static int recording_channel_name = 0x7F070005;
        public static int recording_notification_paused = 0x7F070006;
        public static int recording_notification_title = 0x7F070007;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Ogin_Body = 0x7F080000;
        public static int TextAppearance_Ogin_Brand = 0x7F080001;
        public static int TextAppearance_Ogin_Eyebrow = 0x7F080002;
        public static int TextAppearance_Ogin_Heading = 0x7F080003;
        public static int TextAppearance_Ogin_Hero = 0x7F080004;
        public static int TextAppearance_Ogin_Label = 0x7F080005;
        public static int TextAppearance_Ogin_Section = 0x7F080006;
        public static int TextAppearance_Ogin_Support = 0x7F080007;
        public static int TextAppearance_Ogin_Timer = 0x7F080008;
        public static int TextAppearance_Ogin_Transcript = 0x7F080009;
        public static int Theme_OginVoice = 0x7F08000A;
        public static int Widget_Ogin_Button = 0x7F08000B;
        public static int Widget_Ogin_DockButton = 0x7F08000C;

        private style() {
        }
    }
}
