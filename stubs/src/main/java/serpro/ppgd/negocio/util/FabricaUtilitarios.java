// Stand-in for the platform library's FabricaUtilitarios (the maker's library, not served).
package serpro.ppgd.negocio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import serpro.ppgd.negocio.ObjetoNegocio;
import serpro.ppgd.negocio.Pendencia;

/**
 * Utilitarios da plataforma: propriedades da aplicacao, sistema operacional e pendencias.
 */
public final class FabricaUtilitarios {

    private static Properties propriedades;

    private FabricaUtilitarios() {
    }

    /**
     * Propriedades do arquivo aplicacao.properties, lido uma unica vez; uma propriedade de
     * sistema de mesmo nome (-Dnome=valor) prevalece sobre o arquivo.
     */
    public static synchronized Properties getProperties() {
        if (propriedades == null) {
            propriedades = new Properties() {

                private static final long serialVersionUID = 1L;

                @Override
                public String getProperty(String chave) {
                    String valorSistema = System.getProperty(chave);
                    return valorSistema != null ? valorSistema : super.getProperty(chave);
                }
            };
            try (InputStream is = FabricaUtilitarios.class.getClassLoader().getResourceAsStream("aplicacao.properties")) {
                if (is != null) {
                    propriedades.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                LogPPGD.erro(e.getMessage());
            }
        }
        return propriedades;
    }

    private static String getNomeSistema() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return getNomeSistema().startsWith("windows");
    }

    public static boolean isMac() {
        return getNomeSistema().startsWith("mac");
    }

    public static boolean isLinux() {
        return getNomeSistema().startsWith("linux");
    }

    public static List<Pendencia> verificarPendencias(ObjetoNegocio objeto) {
        return objeto.verificarPendencias();
    }
}
