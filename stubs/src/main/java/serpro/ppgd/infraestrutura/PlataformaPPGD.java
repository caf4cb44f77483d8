// Stand-in for the platform library's PlataformaPPGD (the maker's library, not served); the help
// viewer is replaced by a message naming the topic.
package serpro.ppgd.infraestrutura;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Plataforma da aplicacao: janela principal e topicos de ajuda.
 */
public class PlataformaPPGD {

    public static final String HELP_ID = "PlataformaPPGD.helpID";

    private static final PlataformaPPGD PLATAFORMA = new PlataformaPPGD();

    private JFrame janelaPrincipal;

    public static PlataformaPPGD getPlataforma() {
        return PLATAFORMA;
    }

    public JFrame getJanelaPrincipal() {
        return janelaPrincipal;
    }

    public void setJanelaPrincipal(JFrame janelaPrincipal) {
        this.janelaPrincipal = janelaPrincipal;
    }

    /**
     * Guarda o topico no componente; num botao, o clique mostra o nome do topico.
     */
    public void setHelpID(JComponent componente, String topico) {
        componente.putClientProperty(HELP_ID, topico);
        if (componente instanceof AbstractButton) {
            ((AbstractButton) componente).addActionListener(e -> JOptionPane.showMessageDialog(janelaPrincipal, "Ajuda: " + topico, "Ajuda", JOptionPane.INFORMATION_MESSAGE));
        }
    }
}
