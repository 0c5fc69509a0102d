package app.shield;

import java.util.List;
import java.util.Set;

import app.timer.KeyPairSource;

/**
 * Two sets of battery setup texts, each a heading plus numbered steps.
 */
public abstract class OemTips {
    public static final KeyPairSource xiaomiTips;
    public static final KeyPairSource defaultTips;
    /**
     * Entries are lowercase, so a brand string must be lowercased before contains() matches.
     */
    public static final Set oemBrands = z.h_2.t(new String[]{"xiaomi", "redmi", "poco"});

    static {
        List tips = z.h_2.n(new String[]{"1. Klepněte na „Otevřít nastavení aplikace“.", "2. Spořič baterie → zvolte „Bez omezení“.", "3. Zapněte „Automatické spuštění“. Aplikace nepozná, jestli je zapnuté, zkontrolujte ho prosím sami."});
        xiaomiTips = new KeyPairSource("Telefony Xiaomi, Redmi a POCO uspávají aplikace na pozadí. Ochrana pak přestane běžet. Nastavte prosím:", tips);

        List defaultSteps = z.h_2.n(new String[]{"1. Klepněte na „Otevřít nastavení aplikace“.", "2. U baterie zvolte „Bez omezení“ nebo vypněte optimalizaci baterie.", "3. Povolte běh na pozadí a automatické spuštění, pokud je telefon nabízí."});
        defaultTips = new KeyPairSource("Některé telefony uspávají aplikace na pozadí. Ochrana pak přestane běžet. Nastavte prosím:", defaultSteps);
    }
}
