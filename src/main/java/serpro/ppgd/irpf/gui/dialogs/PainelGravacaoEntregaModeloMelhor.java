/*
 * Compares the tax due in the complete and the simplified models and lets the user switch the
 * declaration to the cheaper one. simplesEhMelhor picks both the wording and the target model.
 * Mudar sets completa to its negation, while Manter changes nothing. Both buttons hide the
 * enclosing window.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import serpro.ppgd.irpf.DeclaracaoIRPF;

/**
 * Mostra o imposto nos dois modelos e oferece a troca para o modelo mais vantajoso.
 */
public class PainelGravacaoEntregaModeloMelhor extends JPanel {

    private static final long serialVersionUID = 1L;

    public PainelGravacaoEntregaModeloMelhor(DeclaracaoIRPF declaracao, boolean simplesEhMelhor) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        String melhor = simplesEhMelhor ? "simplificado" : "completo";
        // Both values are formatted and wrapped in HTML, so the label breaks at each br tag.
        add(new JLabel("<html>Imposto devido no modelo completo: R$ " + declaracao.getModelo(true).getImpostoDevido().formatado()
                + "<br>Imposto devido no modelo simplificado: R$ " + declaracao.getModelo(false).getImpostoDevido().formatado()
                + "<br><br>O modelo " + melhor + " é mais vantajoso. Deseja entregar a declaração no modelo " + melhor + "?</html>"), BorderLayout.CENTER);

        JButton btnMudar = new JButton("Mudar para o modelo " + melhor);
        btnMudar.addActionListener(e -> {
            // simplesEhMelhor true gives setCompleta(false), the simplified model; false gives
            // setCompleta(true), the complete one.
            declaracao.getIdentificadorDeclaracao().setCompleta(!simplesEhMelhor);
            SwingUtilities.getWindowAncestor(this).setVisible(false);
        });
        JButton btnManter = new JButton("Manter o modelo atual");
        btnManter.addActionListener(e -> SwingUtilities.getWindowAncestor(this).setVisible(false));
        JPanel botoes = new JPanel();
        botoes.add(btnMudar);
        botoes.add(btnManter);
        add(botoes, BorderLayout.SOUTH);
    }
}
