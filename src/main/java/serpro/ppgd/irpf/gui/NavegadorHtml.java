package serpro.ppgd.irpf.gui;

import java.awt.Desktop;
import java.net.URI;

import serpro.ppgd.irpf.gui.util.GuiUtil;
import serpro.ppgd.negocio.util.LogPPGD;

/**
 * Abre enderecos no navegador do sistema.
 */
public final class NavegadorHtml {

    private NavegadorHtml() {
    }

    /**
     * Abre o endereco no navegador; se nao for possivel, mostra o endereco numa mensagem de erro.
     */
    public static void executarNavegadorComMsgErro(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception | Error e) {
            // String.valueOf logs a null message as "null".
            LogPPGD.erro(String.valueOf(e.getMessage()));
            GuiUtil.mostrarErro(GuiUtil.getParent(), "Não foi possível abrir o navegador. Acesse o endereço: " + url);
        }
    }
}
