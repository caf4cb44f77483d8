package serpro.ppgd.irpf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilitarios de data.
 */
public final class DataUtil {

    private DataUtil() {
    }

    /**
     * Formata a data como ddMMyyyy.
     */
    public static String formatarDataSemBarras(Date data) {
        // A new formatter per call, since SimpleDateFormat isn't thread-safe. Uses the default
        // time zone.
        return new SimpleDateFormat("ddMMyyyy").format(data);
    }
}
