// Stand-in for the platform library's SairAction (the maker's library, not served).
package serpro.ppgd.app.acoes;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import serpro.ppgd.infraestrutura.PlataformaPPGD;

/**
 * Encerra o programa, pedindo confirmacao quando configurado.
 */
public class SairAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private boolean mostrarConfirmacaoFecharPrograma = true;

    public SairAction() {
        super("Sair");
    }

    public void setMostrarConfirmacaoFecharPrograma(boolean mostrar) {
        this.mostrarConfirmacaoFecharPrograma = mostrar;
    }

    protected void onExitPgd() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (mostrarConfirmacaoFecharPrograma && JOptionPane.showConfirmDialog(PlataformaPPGD.getPlataforma().getJanelaPrincipal(),
                "Deseja fechar o programa?", "Sair", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        onExitPgd();
        System.exit(0);
    }
}
