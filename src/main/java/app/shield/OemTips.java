/*
 * Holds fixed Czech help texts for keeping background protection running. Each text is a
 * KeyPairSource of a header line and three numbered steps. One pair is for a specific family of
 * brands and the other is generic.
 */
package app.shield;

import java.util.List;
import java.util.Set;

import app.timer.KeyPairSource;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class OemTips {
    public static final KeyPairSource oemTips;
    public static final KeyPairSource defaultTips;
    /**
     * Brand names are lowercase, so Set.contains only matches if the lookup string is lowercased
     * first.
     */
    public static final Set oemBrands = SetsKt.setOf(new String[]{"xiaomi", "redmi", "poco"});

    static {
        // The third step warns that the app cannot detect the autostart setting, so the user has
        // to check it by hand.
        List tips = CollectionsKt.listOf(new String[]{"1. Klepněte na „Otevřít nastavení aplikace“.", "2. Spořič baterie → zvolte „Bez omezení“.", "3. Zapněte „Automatické spuštění“. Aplikace nepozná, jestli je zapnuté, zkontrolujte ho prosím sami."});
        oemTips = new KeyPairSource("Telefony Xiaomi, Redmi a POCO uspávají aplikace na pozadí. Ochrana pak přestane běžet. Nastavte prosím:", tips);

        List defaultSteps = CollectionsKt.listOf(new String[]{"1. Klepněte na „Otevřít nastavení aplikace“.", "2. U baterie zvolte „Bez omezení“ nebo vypněte optimalizaci baterie.", "3. Povolte běh na pozadí a automatické spuštění, pokud je telefon nabízí."});
        defaultTips = new KeyPairSource("Některé telefony uspávají aplikace na pozadí. Ochrana pak přestane běžet. Nastavte prosím:", defaultSteps);
    }
}
