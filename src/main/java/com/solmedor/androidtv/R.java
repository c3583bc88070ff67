package com.solmedor.androidtv;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int faid_1 = 0x7f04001c;
        public static int faid_2 = 0x7f04001d;
        public static int shake = 0x7f04002e;

        private anim() {
        }
    }

    public static final class color {
        public static int DarkViolet = 0x7f060000;
        public static int DodgerBlue = 0x7f060001;
        public static int Gold = 0x7f060002;
        public static int Red = 0x7f060003;
        public static int SpringGreen = 0x7f060004;
        public static int Tomato = 0x7f060005;
        public static int black = 0x7f060027;
        public static int category_focused_color = 0x7f060036;
        public static int colorLightGray = 0x7f060037;
        public static int color_ztv = 0x7f060038;
        public static int color_ztv2 = 0x7f060039;
        public static int color_ztv3 = 0x7f06003a;
        public static int color_ztv4 = 0x7f06003b;
        public static int color_ztvoriginal = 0x7f06003c;
        public static int gris_general = 0x7f060073;
        public static int ic_banner_background = 0x7f060076;
        public static int ic_launcher_background = 0x7f060077;
        public static int tab_position = 0x7f060310;
        public static int white = 0x7f060313;

        private color() {
        }
    }

    public static final class dimen {
        public static int exo_custom_progress_thumb_size = 0x7f070090;
        public static int pixel_20dp = 0x7f07034b;
        public static int pixel_40dp = 0x7f07034c;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int aspect_ratio = 0x7f080077;
        public static int badge_bg = 0x7f08007a;
        public static int baseline_refresh_24 = 0x7f08007b;
        public static int bg_gradient_soft = 0x7f08007c;
        public static int border = 0x7f08007d;
        public static int border2 = 0x7f08007e;
        public static int botton_rounded = 0x7f08007f;
        public static int botton_rounded2 = 0x7f080080;
        public static int botton_rounded_email = 0x7f080081;
        public static int botton_rounded_negro = 0x7f080082;
        public static int buttom_borde = 0x7f08008b;
        public static int buttom_borde_google = 0x7f08008c;
        public static int buttom_borde_peliculas2 = 0x7f08008d;
        public static int buttom_red_select = 0x7f08008e;
        public static int buttom_serie = 0x7f08008f;
        public static int button_background = 0x7f080090;
        public static int button_red = 0x7f080091;
        public static int calendar_ic = 0x7f080092;
        public static int card_view_bg = 0x7f080093;
        public static int category_item_background = 0x7f080094;
        public static int control = 0x7f080095;
        public static int degradado_1 = 0x7f080096;
        public static int degradado_2 = 0x7f080097;
        public static int degradado_abajo = 0x7f080098;
        public static int degradado_arriba = 0x7f080099;
        public static int degradado_derecha = 0x7f08009a;
        public static int degradado_derecha_icono = 0x7f08009b;
        public static int degradado_izquierda = 0x7f08009c;
        public static int degradado_izquierda_icono = 0x7f08009d;
        public static int degrado_1 = 0x7f08009e;
        public static int degrado_2 = 0x7f08009f;
        public static int dialog_background = 0x7f0800a5;
        public static int esconder_pass = 0x7f0800a6;
        public static int exo_controls_next = 0x7f0800aa;
        public static int exo_controls_previous = 0x7f0800ad;
        public static int fondo_app = 0x7f0800f6;
        public static int fondo_degradado = 0x7f0800f7;
        public static int green_padding = 0x7f0800f8;
        public static int hero_gradient = 0x7f0800f9;
        public static int hide = 0x7f0800fa;
        public static int ic_action_name = 0x7f0800fb;
        public static int ic_ads_list_grilla = 0x7f0800fc;
        public static int ic_ads_setting = 0x7f0800fd;
        public static int ic_adult = 0x7f0800fe;
        public static int ic_adult24 = 0x7f0800ff;
        public static int ic_ajustes_tuerca = 0x7f080100;
        public static int ic_banner = 0x7f080104;
        public static int ic_bannner = 0x7f080105;
        public static int ic_baseline_calendar_today_24 = 0x7f080106;
        public static int ic_baseline_date_range_24 = 0x7f080107;
        public static int ic_baseline_keyboard_arrow_right_24 = 0x7f080108;
        public static int ic_baseline_navigate_before_24 = 0x7f080109;
        public static int ic_baseline_phonelink_24 = 0x7f08010a;
        public static int ic_cerrar_sesion = 0x7f080111;
        public static int ic_exit = 0x7f080117;
        public static int ic_hd = 0x7f080138;
        public static int ic_logo_new = 0x7f08013a;
        public static int ic_outline_diamond_24 = 0x7f0801cb;
        public static int ic_search = 0x7f0801cc;
        public static int ic_settings = 0x7f0801ce;
        public static int ic_simbolo = 0x7f0801cf;
        public static int ic_splash_new = 0x7f0801d0;
        public static int ic_stat_name = 0x7f0801d1;
        public static int ic_ztv = 0x7f0801db;
        public static int ic_ztv_2 = 0x7f0801dc;
        public static int icon_adelante = 0x7f0801dd;
        public static int icon_ajustar = 0x7f0801de;
        public static int icon_atras = 0x7f0801df;
        public static int icon_expandir = 0x7f0801e0;
        public static int icon_pause = 0x7f0801e1;
        public static int increase = 0x7f0801e2;
        public static int layout_drawable_1 = 0x7f0801e3;
        public static int mail2 = 0x7f0801f0;
        public static int no_camera = 0x7f08023f;
        public static int pass = 0x7f08024d;
        public static int pelicula_background = 0x7f08024e;
        public static int peliculas_ic = 0x7f08024f;
        public static int peliculas_selector = 0x7f080250;
        public static int play_24 = 0x7f080251;
        public static int popcorn_24 = 0x7f080252;
        public static int redondeado_tres = 0x7f080253;
        public static int redondo = 0x7f080254;
        public static int redondo_2 = 0x7f080255;
        public static int round_keyboard_arrow_left_24 = 0x7f080256;
        public static int rounded_image_background = 0x7f080257;
        public static int row = 0x7f080258;
        public static int screen_24 = 0x7f080259;
        public static int search_24 = 0x7f08025a;
        public static int selected_line_item = 0x7f08025b;
        public static int selector_focusable = 0x7f08025c;
        public static int series_ic = 0x7f08025d;
        public static int show = 0x7f08025e;
        public static int simbolo = 0x7f08025f;
        public static int tab_colors = 0x7f080260;
        public static int tab_indicador = 0x7f080261;
        public static int telefono = 0x7f080262;
        public static int televisor = 0x7f080263;
        public static int text_border = 0x7f080265;
        public static int whats = 0x7f080268;
        public static int whatsapp = 0x7f080269;

        private drawable() {
        }
    }

    public static final class font {
        public static int bariol_bold = 0x7f090000;
        public static int interbold = 0x7f090001;
        public static int nunito_bold = 0x7f090002;

        private font() {
        }
    }

    public static final class id {
        public static int CargaImagen = 0x7f0a0004;
        public static int MainRecyclerView = 0x7f0a0007;
        public static int MovieRecyclerView = 0x7f0a0008;
        public static int MovieSubtitle = 0x7f0a0009;
        public static int MovieTitle = 0x7f0a000a;
        public static int TVRecyclerView = 0x7f0a0013;
        public static int TVTitle = 0x7f0a0014;
        public static int VolverAtras = 0x7f0a0015;
        public static int action_search = 0x7f0a004c;
        public static int anterior_canal_button = 0x7f0a0058;
        public static int app_bar = 0x7f0a005b;
        public static int app_bar2 = 0x7f0a005c;
        public static int booton_cerrar = 0x7f0a006a;
        public static int booton_cerrar_login = 0x7f0a006b;
        public static int borrardispositivos = 0x7f0a006c;
        public static int boton_ajustes_layout = 0x7f0a006d;
        public static int boton_zoom_layout = 0x7f0a006e;
        public static int bottomSheetContainer = 0x7f0a0070;
        public static int btDevice1 = 0x7f0a0075;
        public static int btnCancelar = 0x7f0a0076;
        public static int btnChangeResizeMode = 0x7f0a0077;
        public static int btnChangeResizeMode22 = 0x7f0a0078;
        public static int btnShow = 0x7f0a0079;
        public static int btn_back = 0x7f0a007a;
        public static int btn_datos_vacios = 0x7f0a007b;
        public static int btn_maximo_user = 0x7f0a007c;
        public static int btn_user_incorrecto = 0x7f0a007d;
        public static int btnenviarpin = 0x7f0a007e;
        public static int btnenviarpin3 = 0x7f0a007f;
        public static int btnsalir = 0x7f0a0080;
        public static int btnsaliruser = 0x7f0a0081;
        public static int btnsaliruser2 = 0x7f0a0082;
        public static int button2 = 0x7f0a0083;
        public static int button_refresh = 0x7f0a0085;
        public static int buttonrefresh = 0x7f0a0086;
        public static int cambiar_canal_button = 0x7f0a0089;
        public static int categoryTitle3 = 0x7f0a008d;
        public static int channelBadge = 0x7f0a0096;
        public static int channelIcon = 0x7f0a0097;
        public static int channelRecyclerView3 = 0x7f0a0098;
        public static int channelTitle = 0x7f0a0099;
        public static int constraintLayout3 = 0x7f0a00a7;
        public static int control_overlay = 0x7f0a00ad;
        public static int controls_root = 0x7f0a00ae;
        public static int coordinatorLayout = 0x7f0a00b0;
        public static int d = 0x7f0a00b8;
        public static int dialogMessage = 0x7f0a00c5;
        public static int dialogTitle = 0x7f0a00c6;
        public static int enterProgressBar = 0x7f0a00e6;
        public static int enterProgressBar2 = 0x7f0a00e7;
        public static int episodeIcon = 0x7f0a00e8;
        public static int episodeRecyclerView = 0x7f0a00e9;
        public static int episodeTitle = 0x7f0a00ea;
        public static int et_busqueda = 0x7f0a00eb;
        public static int exo_ffwd = 0x7f0a00fd;
        public static int exo_play_pause = 0x7f0a010a;
        public static int exo_rew = 0x7f0a0111;
        public static int exo_track_selection_view = 0x7f0a011c;
        public static int fechaVencimiento = 0x7f0a0121;
        public static int fragmentContainer = 0x7f0a0132;
        public static int fragment_container1 = 0x7f0a0133;
        public static int heroBackground = 0x7f0a0141;
        public static int heroHeader = 0x7f0a0142;
        public static int idEnterCode = 0x7f0a014b;
        public static int idEnterCode2 = 0x7f0a014c;
        public static int imageHeroIconPng = 0x7f0a0151;
        public static int imageSettings = 0x7f0a0152;
        public static int imageView = 0x7f0a0153;
        public static int imageView4 = 0x7f0a0154;
        public static int image_movies = 0x7f0a0155;
        public static int image_series = 0x7f0a0156;
        public static int imgIcono = 0x7f0a0157;
        public static int img_logo_canal_busqueda = 0x7f0a0158;
        public static int ivChannels = 0x7f0a0162;
        public static int ivMovies = 0x7f0a0163;
        public static int ivSeries = 0x7f0a0164;
        public static int linearLayoutVencimiento = 0x7f0a016f;
        public static int listViewChannels = 0x7f0a0171;
        public static int listViewDevices = 0x7f0a0172;
        public static int list_canales_button = 0x7f0a0173;
        public static int list_canales_button_layout = 0x7f0a0174;
        public static int list_item_bar = 0x7f0a0176;
        public static int ll_phone = 0x7f0a0177;
        public static int ll_tv = 0x7f0a0178;
        public static int menu = 0x7f0a0195;
        public static int menuContainer = 0x7f0a0196;
        public static int negativeButton = 0x7f0a01fd;
        public static int notice = 0x7f0a0206;
        public static int pass = 0x7f0a0225;
        public static int plan = 0x7f0a022c;
        public static int player_view = 0x7f0a022d;
        public static int positiveButton = 0x7f0a0230;
        public static int poster_image = 0x7f0a0232;
        public static int recycler_resultados = 0x7f0a0239;
        public static int relativeLayout = 0x7f0a023a;
        public static int root = 0x7f0a0241;
        public static int salir = 0x7f0a0244;
        public static int sample_title = 0x7f0a0245;
        public static int searchButton = 0x7f0a0250;
        public static int searchButton2 = 0x7f0a0251;
        public static int searchEditText = 0x7f0a0252;
        public static int searchRecyclerView = 0x7f0a0253;
        public static int select_tracks_button = 0x7f0a025f;
        public static int select_tracks_button44 = 0x7f0a0260;
        public static int seriesTitleTextView = 0x7f0a0263;
        public static int splashtext2 = 0x7f0a0276;
        public static int textHeroInfo = 0x7f0a029f;
        public static int textHeroSinopsis = 0x7f0a02a0;
        public static int textInputVersion = 0x7f0a02a1;
        public static int textViewKraten = 0x7f0a02a6;
        public static int textViewRecycler = 0x7f0a02a7;
        public static int textViewVencimiento = 0x7f0a02a8;
        public static int textViewVersion = 0x7f0a02a9;
        public static int text_badge = 0x7f0a02aa;
        public static int text_kraten = 0x7f0a02ae;
        public static int text_movies = 0x7f0a02af;
        public static int text_quality = 0x7f0a02b0;
        public static int text_series = 0x7f0a02b1;
        public static int title_in_player = 0x7f0a02bc;
        public static int toolbar = 0x7f0a02bd;
        public static int toolbar2 = 0x7f0a02be;
        public static int toolbar_layout = 0x7f0a02bf;
        public static int toolbar_layout2 = 0x7f0a02c0;
        public static int track_selection_dialog_cancel_button = 0x7f0a02c6;
        public static int track_selection_dialog_ok_button = 0x7f0a02c7;
        public static int track_selection_dialog_tab_layout = 0x7f0a02c8;
        public static int track_selection_dialog_view_pager = 0x7f0a02c9;
        public static int tvChannels = 0x7f0a02d2;
        public static int tvInfoAccount = 0x7f0a02d3;
        public static int tvMovies = 0x7f0a02d4;
        public static int tvSearch = 0x7f0a02d5;
        public static int tvSeries = 0x7f0a02d6;
        public static int tv_nombre_canal_busqueda = 0x7f0a02d7;
        public static int update_aceptar = 0x7f0a02dc;
        public static int update_cancelar = 0x7f0a02dd;
        public static int usuario = 0x7f0a02df;
        public static int view = 0x7f0a02e2;
        public static int viewBuscar = 0x7f0a02e3;
        public static int viewCanales = 0x7f0a02e4;
        public static int viewPeliculas = 0x7f0a02e5;
        public static int viewRefresh = 0x7f0a02e6;
        public static int viewSeries = 0x7f0a02e7;
        public static int viewSettings = 0x7f0a02e8;
        public static int volverAjustes = 0x7f0a02f2;
        public static int volveratras_layout = 0x7f0a02f3;
        public static int webView = 0x7f0a02f4;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_buscador = 0x7f0d001c;
        public static int activity_expiro_user = 0x7f0d001d;
        public static int activity_expiro_user_login = 0x7f0d001e;
        public static int activity_main = 0x7f0d001f;
        public static int activity_new_login = 0x7f0d0020;
        public static int activity_player = 0x7f0d0021;
        public static int activity_selection = 0x7f0d0022;
        public static int activity_settings = 0x7f0d0023;
        public static int activity_splash = 0x7f0d0024;
        public static int adapter_movies = 0x7f0d0025;
        public static int adapter_series = 0x7f0d0026;
        public static int adapter_test = 0x7f0d0027;
        public static int custom_dialog_layout = 0x7f0d0029;
        public static int custom_list_channel = 0x7f0d002a;
        public static int dialog_cerrar_sesion = 0x7f0d003a;
        public static int dialog_datos_vacios = 0x7f0d003b;
        public static int dialog_pin = 0x7f0d003c;
        public static int dialog_setpin = 0x7f0d003d;
        public static int dialog_siguiente_capitulo = 0x7f0d003e;
        public static int dialog_update = 0x7f0d003f;
        public static int dialog_user_incorrecto = 0x7f0d0040;
        public static int dialog_user_maximo = 0x7f0d0041;
        public static int dialog_usuario_adults = 0x7f0d0042;
        public static int dialog_usuario_bug = 0x7f0d0043;
        public static int dialog_usuario_off = 0x7f0d0044;
        public static int eliminar_dispositivo = 0x7f0d0045;
        public static int exo_track_selection_dialog = 0x7f0d0050;
        public static int fragment_search = 0x7f0d0051;
        public static int item_canal_busqueda = 0x7f0d0054;
        public static int item_device = 0x7f0d0055;
        public static int item_episode = 0x7f0d0056;
        public static int item_image = 0x7f0d0057;
        public static int item_movie = 0x7f0d0058;
        public static int item_movie_phone = 0x7f0d0059;
        public static int item_recyclerview_phone = 0x7f0d005a;
        public static int item_recyclerview_tv = 0x7f0d005b;
        public static int item_serie = 0x7f0d005c;
        public static int item_serie_phone = 0x7f0d005d;
        public static int item_tv = 0x7f0d005e;
        public static int item_tv_phone = 0x7f0d005f;
        public static int login_screen = 0x7f0d0060;
        public static int player_view = 0x7f0d00b2;
        public static int player_view2 = 0x7f0d00b3;
        public static int player_view3 = 0x7f0d00b4;
        public static int popup_episode_list = 0x7f0d00b5;
        public static int prueba_eliminar_device = 0x7f0d00b6;
        public static int track_selection_dialog = 0x7f0d00bb;
        public static int vista_movie = 0x7f0d00bc;
        public static int vista_series = 0x7f0d00bd;
        public static int vista_tv = 0x7f0d00be;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 0x7f0f0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        public static int app_version = 0x7f12001d;
        public static int email_error = 0x7f120030;
        public static int error_drm_unsupported_before_api_18 = 0x7f120032;
        public static int exo_track_selection_title_audio = 0x7f120061;
        public static int exo_track_selection_title_text = 0x7f120062;
        public static int exo_track_selection_title_video = 0x7f120063;
        public static int maximo_usuarios = 0x7f120096;
        public static int new_expiro_user_description = 0x7f1200f7;
        public static int new_expiro_user_titulo = 0x7f1200f8;
        public static int nombre_app = 0x7f1200f9;
        public static int password_error = 0x7f1200fa;
        public static int password_error_less_than = 0x7f1200fb;
        public static int select_quality = 0x7f120105;
        public static int user_datos_vacios = 0x7f120109;
        public static int user_incorrecto = 0x7f12010a;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f13000b;
        public static int Base_Theme_AppTV = 0x7f13005a;
        public static int CustomTabLayout = 0x7f130124;
        public static int CustomTheme = 0x7f130125;
        public static int DialogStyle = 0x7f130126;
        public static int MySweetAlertDialogStyle = 0x7f13015b;
        public static int PlayerTheme = 0x7f13016a;
        public static int TabTextStyle = 0x7f1301ba;
        public static int Theme_AppTV = 0x7f130257;
        public static int TrackSelectionDialogThemeOverlay = 0x7f130320;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int provider_paths = 0x7f150002;

        private xml() {
        }
    }
}
