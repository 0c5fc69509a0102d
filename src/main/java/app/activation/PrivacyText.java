package app.activation;

import kotlin.collections.CollectionsKt;

/** Czech privacy notice about activation and the server. */
public abstract class PrivacyText {
    /** The notice, with paragraphs separated by blank lines. */
    public static final String message = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{
        "Při aktivaci telefon pošle serveru aktivační kód, veřejný klíč zařízení a náhodný token zařízení"
        + " (z kódu a tokenu si server nechá jen otisk). Navíc pošle výrobce, model, verzi Androidu a verzi"
        + " aplikace – jednou, při aktivaci. Aktivace z doby před touto verzí aplikace tyto údaje nemají.",
        "Nikdy neposílá číslo telefonu, IMEI, Android ID, reklamní ID, polohu ani seznam aplikací.",
        "Server si pamatuje: veřejný klíč zařízení, adresu v tunelu, čas aktivace a změny klíče, otisk"
        + " (ne samotný) tokenu zařízení a údaje o telefonu z aktivace (výrobce, model, verzi Androidu a"
        + " aplikace). Automaticky to nevyprší – zůstane, dokud aktivaci nezrušíte.",
        "Dokud je VPN zapnutá, server vidí veřejnou IP adresu telefonu a čas posledního spojení. Na disk"
        + " je žádný náš program neukládá.",
        "Weby, které navštěvujete, server neukládá. Během spojení je ale jeho systém krátce drží v paměti,"
        + " aby mohl přeposílat odpovědi. Ve VPN přes server jdou dotazy DNS telefonu přes tunel na náš"
        + " server, který jména překládá sám a dotazy nezapisuje. Aplikace s vlastním DNS (např."
        + " „zabezpečené DNS“ v prohlížeči) a „Soukromé DNS“ s názvem poskytovatele se ptají svého"
        + " poskytovatele, také přes tunel. Když je VPN přes server připojená, jde mimo tunel jen spojení"
        + " aplikace se serverem – aktivace a vyhledání jména serveru. To vidí i síť, ke které jste připojeni."
        + " Při výpadku nebo přepnutí VPN může část provozu krátce odejít mimo VPN (viz řádek Blokování bez"
        + " VPN). V Lokální ochraně provoz přes server nejde vůbec.",
        "Registrační služba loguje jen názvy událostí, ne adresy, klíče ani kódy. Logy služeb na serveru se"
        + " maží obvykle do 15 dní; starší záznamy z doby před 10. 11. 2026 by měly zmizet do poloviny"
        + " prosince 2026.",
        "Kdo jste, ví jen ten, kdo vám dal aktivační kód – jméno k zařízení si vede u sebe, ne na serveru.",
        "„Zrušit aktivaci“ smaže záznam ze serveru. Něco ale zůstane: ukončený veřejný klíč nejméně 90"
        + " dní, záznam o použitém kódu, kopie ve 14 posledních zálohách serveru (při denních zálohách asi"
        + " 14 dní), v kopiích pro návrat na serveru a v zálohách správce bez omezení. V telefonu zůstane"
        + " klíč zařízení a nastavení."
    }), "\n\n", "", "", -1, "...", null);
}
