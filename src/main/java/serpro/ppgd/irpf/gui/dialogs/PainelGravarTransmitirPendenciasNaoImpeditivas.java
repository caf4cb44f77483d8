/*
 * Asks whether to deliver a declaration whose pendencies do not block delivery. The choice is
 * stored as the index of the pressed button in the static OPCAO_SELECIONADA, which the caller
 * reads after the dialog closes.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Avisa que a declaracao tem pendencias que nao impedem a entrega. OPCAO_SELECIONADA: 0 cancela,
 * 1 entrega, 2 mostra as pendencias.
 */
public class PainelGravarTransmitirPendenciasNaoImpeditivas extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so every instance shares it and a new panel overwrites the previous answer.
     */
    public static int OPCAO_SELECIONADA = 0;

    public PainelGravarTransmitirPendenciasNaoImpeditivas() {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Reset on each construction, so closing the window without a button reads as 0, cancel.
        OPCAO_SELECIONADA = 0;
        add(new JLabel("<html>A declaração tem pendências que não impedem a entrega.<br>Deseja entregá-la assim mesmo?</html>"), BorderLayout.CENTER);
        JPanel botoes = new JPanel();
        String[] textos = {"Cancelar", "Entregar", "Ver pendências"};
        for (int i = 0; i < textos.length; i++) {
            // This is an effectively final copy of i for the lambda. The order of textos fixes the
            // codes 0, 1 and 2.
            int opcao = i;
            JButton botao = new JButton(textos[i]);
            botao.addActionListener(e -> {
                OPCAO_SELECIONADA = opcao;
                SwingUtilities.getWindowAncestor(this).setVisible(false);
            });
            botoes.add(botao);
        }
        add(botoes, BorderLayout.SOUTH);
    }
}
