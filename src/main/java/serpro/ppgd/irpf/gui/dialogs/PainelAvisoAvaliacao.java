/*
 * Dialog content inviting the user to rate the program, with Avaliar and Fechar buttons and an
 * opt-out checkbox shown only when the dialog is not opened from the menu. Avaliar asks
 * BarramentoIRPFService for the rating link of the given receipt, choosing the logged-in or
 * anonymous variant, opens it in the browser and then closes. Both buttons close through fechar,
 * which first saves the opt-out preference when the box is ticked.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import serpro.ppgd.irpf.gui.ControladorGui;
import serpro.ppgd.irpf.gui.NavegadorHtml;
import serpro.ppgd.irpf.gui.util.GuiUtil;
import serpro.ppgd.irpf.nuvem.BarramentoIRPFService;

/**
 * Convida a avaliar o programa: o botao Avaliar abre a pagina de avaliacao do protocolo (o recibo).
 * Fora do menu, oferece nao exibir o convite novamente.
 */
public class PainelAvisoAvaliacao extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JCheckBox chkNaoExibir = new JCheckBox("Não exibir novamente");

    public PainelAvisoAvaliacao(String recibo, boolean usuarioLogado, boolean chamadoPeloMenu) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new JLabel("<html>Sua opinião é importante.<br>Avalie o programa e a entrega da declaração.</html>"), BorderLayout.NORTH);
        // When the checkbox is hidden it cannot be ticked, so a dialog opened from the menu never
        // stores the opt-out.
        chkNaoExibir.setVisible(!chamadoPeloMenu);
        add(chkNaoExibir, BorderLayout.CENTER);

        JButton btnAvaliar = new JButton("Avaliar");
        btnAvaliar.addActionListener(e -> {
            try {
                // An error while obtaining the link is shown over this panel; a failure to open
                // the browser is handled inside NavegadorHtml.
                NavegadorHtml.executarNavegadorComMsgErro((usuarioLogado ? BarramentoIRPFService.obterLinkAvaliacaoUsuarioLogado(recibo)
                        : BarramentoIRPFService.obterLinkAvaliacaoUsuarioAnonimo(recibo)).getConteudo());
            } catch (Exception ex) {
                GuiUtil.mostrarErro(this, ex.getMessage());
            }
            // Closes whether or not the link was obtained.
            fechar();
        });
        JButton btnFechar = new JButton("Fechar");
        btnFechar.addActionListener(e -> fechar());
        JPanel botoes = new JPanel();
        botoes.add(btnAvaliar);
        botoes.add(btnFechar);
        add(botoes, BorderLayout.SOUTH);
    }

    private void fechar() {
        if (chkNaoExibir.isSelected()) {
            // Only ever writes true, so an unticked box leaves any earlier choice as it was.
            ControladorGui.getIRPFPreferences().putBoolean(ControladorGui.NAO_EXIBIR_AVALIACAO, true);
        }
        // Hides the enclosing window rather than disposing of it. The panel must sit inside a
        // window, since getWindowAncestor returns null otherwise.
        SwingUtilities.getWindowAncestor(this).setVisible(false);
    }
}
