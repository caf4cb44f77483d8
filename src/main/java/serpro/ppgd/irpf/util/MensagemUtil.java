/*
 * Loads mensagens.properties from the classpath once, when the class initializes. It returns
 * messages by key, optionally filled in with MessageFormat.
 */
package serpro.ppgd.irpf.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import serpro.ppgd.negocio.util.LogPPGD;

/**
 * Mensagens da aplicacao, lidas de mensagens.properties. Uma chave que nao existe e devolvida
 * como esta.
 */
public final class MensagemUtil {

    private static final Properties MENSAGENS = new Properties();

    static {
        try (InputStream is = MensagemUtil.class.getClassLoader().getResourceAsStream("mensagens.properties")) {
            MENSAGENS.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            // A missing resource gives a null stream, so the reader throws NullPointerException
            // and this catch logs it. The table then stays empty and every key comes back
            // unchanged.
            LogPPGD.erro("Não foi possível ler mensagens.properties: " + e.getMessage());
        }
    }

    private MensagemUtil() {
    }

    public static String getMensagem(String chave) {
        // The default is the key itself; for example, an unknown key x returns x.
        return MENSAGENS.getProperty(chave, chave);
    }

    public static String getMensagem(String chave, String[] parametros) {
        // MessageFormat treats a single quote as an escape, so message text needs '' for a literal
        // quote. {0} takes parametros[0].
        return MessageFormat.format(getMensagem(chave), (Object[]) parametros);
    }
}
