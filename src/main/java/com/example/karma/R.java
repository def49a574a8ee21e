package com.example.karma;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099710;
        public static int karma_bg_dark = 2131099711;
        public static int karma_bg_darker = 2131099712;
        public static int karma_blue_accent = 2131099713;
        public static int karma_card = 2131099714;
        public static int karma_card_pressed = 2131099715;
        public static int karma_orange = 2131099716;
        public static int karma_red = 2131099717;
        public static int karma_text_muted = 2131099718;
        public static int karma_white = 2131099719;
        public static int karma_yellow = 2131099720;
        public static int purple_200 = 2131099744;
        public static int purple_500 = 2131099745;
        public static int purple_700 = 2131099746;
        public static int teal_200 = 2131099759;
        public static int teal_700 = 2131099760;
        public static int white = 2131099765;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_action_button = 2131230800;
        public static int bg_category_item = 2131230801;
        public static int bg_channel_item = 2131230802;
        public static int bg_circle_button = 2131230803;
        public static int bg_circle_red = 2131230804;
        public static int bg_home_card = 2131230805;
        public static int bg_item_focused_border = 2131230806;
        public static int bg_item_selected = 2131230807;
        public static int bg_item_unselected = 2131230808;
        public static int bg_karma_gradient = 2131230809;
        public static int bg_movie_card = 2131230810;
        public static int bg_movie_fallback = 2131230811;
        public static int grid_selector = 2131230899;
        public static int ic_launcher_background = 2131230906;
        public static int ic_launcher_foreground = 2131230907;
        public static int ic_movie_placeholder = 2131230908;
        public static int poster_item_bg = 2131230922;
        public static int selector_category = 2131230923;
        public static int selector_channel = 2131230924;
        public static int selector_focus = 2131230925;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomActions = 2131361890;
        public static int bottomActionsNotActivated = 2131361891;
        public static int btnChangePIN = 2131361897;
        public static int btnDetailFavorite = 2131361898;
        public static int btnDetailFullscreen = 2131361899;
        public static int btnDetailPlayPause = 2131361900;
        public static int btnDetailReplay = 2131361901;
        public static int btnDetailReturn = 2131361902;
        public static int btnFsAspect = 2131361903;
        public static int btnFsPlayPause = 2131361904;
        public static int btnFsReplay = 2131361905;
        public static int btnFsRewind = 2131361906;
        public static int btnFsSeekFwd = 2131361907;
        public static int btnHomeChangePlaylist = 2131361908;
        public static int btnHomeInfo = 2131361909;
        public static int btnHomeLanguage = 2131361910;
        public static int btnHomePower = 2131361911;
        public static int btnHomeRefresh = 2131361912;
        public static int btnHomeSettings = 2131361913;
        public static int btnInfoClose = 2131361914;
        public static int btnLanguage = 2131361915;
        public static int btnLiveTV = 2131361916;
        public static int btnMediaCodec = 2131361917;
        public static int btnMovies = 2131361918;
        public static int btnNotActivatedPower = 2131361919;
        public static int btnPower = 2131361920;
        public static int btnRadios = 2131361921;
        public static int btnRefresh = 2131361922;
        public static int btnReload = 2131361923;
        public static int btnSeries = 2131361924;
        public static int btnSettings = 2131361925;
        public static int btnSettingsClose = 2131361926;
        public static int btnSideFavorites = 2131361927;
        public static int btnSideFullscreen = 2131361928;
        public static int btnSideHome = 2131361929;
        public static int btnSortCategories = 2131361930;
        public static int btnSortContent = 2131361931;
        public static int categoryText = 2131361937;
        public static int centerBlock = 2131361939;
        public static int centerBlockNotActivated = 2131361940;
        public static int channelLogo = 2131361946;
        public static int channelName = 2131361947;
        public static int channelNumber = 2131361948;
        public static int channelsColumn = 2131361949;
        public static int detailBtnBack = 2131361975;
        public static int detailFallback = 2131361976;
        public static int detailFallbackTitle = 2131361977;
        public static int detailHeart = 2131361978;
        public static int detailPlayerView = 2131361979;
        public static int detailPoster = 2131361980;
        public static int detailTitle = 2131361981;
        public static int epgLayout = 2131362006;
        public static int epgProgress = 2131362007;
        public static int etSearch = 2131362008;
        public static int footerInfo = 2131362068;
        public static int footerInfoNotActivated = 2131362069;
        public static int fullscreenControlsBar = 2131362073;
        public static int gridChannels = 2131362080;
        public static int headerLayout = 2131362084;
        public static int homeLayout = 2131362090;
        public static int imgDetailPoster = 2131362100;
        public static int imgLogo = 2131362101;
        public static int imgLogoNotActivated = 2131362102;
        public static int listCategories = 2131362120;
        public static int listChannels = 2131362121;
        public static int movieDetailButtons = 2131362133;
        public static int movieDetailHeader = 2131362134;
        public static int movieDetailLayout = 2131362135;
        public static int nextProgramsContainer = 2131362140;
        public static int nextProgress = 2131362141;
        public static int notActivatedLayout = 2131362146;
        public static int playerLayout = 2131362163;
        public static int playerRightColumn = 2131362164;
        public static int playerView = 2131362165;
        public static int posterImage = 2131362169;
        public static int posterTitle = 2131362170;
        public static int seekBarFs = 2131362199;
        public static int sideButtonsBar = 2131362207;
        public static int splashLayout = 2131362214;
        public static int splashProgress = 2131362215;
        public static int switchLastChannel = 2131362237;
        public static int switchLockMac = 2131362238;
        public static int switchSearchCategory = 2131362239;
        public static int tvCurrentDescription = 2131362281;
        public static int tvCurrentProgram = 2131362282;
        public static int tvCurrentTime = 2131362283;
        public static int tvDetailButtonTooltip = 2131362284;
        public static int tvDetailFavoriteIcon = 2131362285;
        public static int tvDetailHeaderExpiry = 2131362286;
        public static int tvDetailHeaderPlaylist = 2131362287;
        public static int tvDetailHeaderTrial = 2131362288;
        public static int tvDetailPlayPauseIcon = 2131362289;
        public static int tvDetailTitle = 2131362290;
        public static int tvErrorSubtitle = 2131362291;
        public static int tvErrorTitle = 2131362292;
        public static int tvErrorWebsite = 2131362293;
        public static int tvFsAspectLabel = 2131362294;
        public static int tvFsCurrentTime = 2131362295;
        public static int tvFsMovieTitle = 2131362296;
        public static int tvFsPlayPauseIcon = 2131362297;
        public static int tvFsStateLabel = 2131362298;
        public static int tvFsTotalTime = 2131362299;
        public static int tvHeaderCategory = 2131362300;
        public static int tvHeaderExpiry = 2131362301;
        public static int tvHeaderPlaylist = 2131362302;
        public static int tvHeaderTrial = 2131362303;
        public static int tvHomeExpiry = 2131362304;
        public static int tvHomeMAC = 2131362305;
        public static int tvHomePlaylsit = 2131362306;
        public static int tvInfoExpiry = 2131362307;
        public static int tvInfoMac = 2131362308;
        public static int tvInfoPlaylist = 2131362309;
        public static int tvInfoTrial = 2131362310;
        public static int tvMacAddress = 2131362311;
        public static int tvMacBottom = 2131362312;
        public static int tvNextDescription = 2131362313;
        public static int tvNextTime = 2131362314;
        public static int tvNextTitle = 2131362315;
        public static int tvNowPlaying = 2131362316;
        public static int tvSideFavoritesIcon = 2131362317;
        public static int tvSplashStatus = 2131362318;
        public static int txtFooterMac = 2131362319;
        public static int txtMacBig = 2131362320;
        public static int txtTitle = 2131362321;
        public static int txtWebsite = 2131362322;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_main_backup = 2131558429;
        public static int activity_movie_detail = 2131558430;
        public static int category_item = 2131558431;
        public static int channel_item = 2131558432;
        public static int channel_poster_item = 2131558433;
        public static int dialog_info = 2131558435;
        public static int dialog_settings = 2131558436;
        public static int epg_next_item = 2131558437;
        public static int fullscreen_controls = 2131558448;
        public static int layout_state_home = 2131558451;
        public static int layout_state_invalid_list = 2131558452;
        public static int layout_state_trial_expired = 2131558453;
        public static int movie_detail_layout = 2131558454;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Karma = 2131820851;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
