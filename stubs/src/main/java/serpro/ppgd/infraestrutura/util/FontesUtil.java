// Stand-in for the platform library's FontesUtil (the maker's library, not served).
package serpro.ppgd.infraestrutura.util;

import java.awt.Font;

/**
 * Fontes da aplicacao.
 */
public final class FontesUtil {

    public static final Font FONTE_NORMAL = new Font(Font.DIALOG, Font.PLAIN, 12);

    private FontesUtil() {
    }
}
