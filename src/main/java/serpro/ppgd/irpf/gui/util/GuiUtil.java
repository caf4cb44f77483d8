/*
 * Opens dialogs over the platform's main window: custom panels in a JDialog, and confirmation,
 * error and information messages through JOptionPane.
 */
package serpro.ppgd.irpf.gui.util;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import serpro.ppgd.infraestrutura.PlataformaPPGD;
import serpro.ppgd.irpf.util.MensagemUtil;

/**
 * Dialogos e mensagens da interface.
 */
public final class GuiUtil {

    private GuiUtil() {
    }

    public static Component getParent() {
        return PlataformaPPGD.getPlataforma().getJanelaPrincipal();
    }

    /**
     * Mostra o painel num dialogo sobre a janela principal; o painel fecha o proprio dialogo.
     */
    public static void exibeDialog(JComponent painel, boolean modal, String titulo, boolean redimensionavel) {
        JDialog dialogo = new JDialog(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), titulo, modal);
        // The window's close button disposes the dialog; the panels close it by hiding, which is
        // handled below.
        dialogo.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialogo.getContentPane().add(painel);
        dialogo.setResizable(redimensionavel);
        // pack runs before positioning, so the centering uses the final size.
        dialogo.pack();
        dialogo.setLocationRelativeTo(getParent());
        // For a modal dialog this call blocks until the panel hides the window. A non-modal dialog
        // returns at once and stays open.
        dialogo.setVisible(true);
        if (modal) {
            // Frees the hidden dialog; the panel object and its result fields stay readable by the
            // caller.
            dialogo.dispose();
        }
    }

    public static boolean mostrarConfirma(Component pai, String texto) {
        // Only Yes returns true; No or closing the dialog returns false.
        return JOptionPane.showConfirmDialog(pai, texto, "Confirmação", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void mostrarErro(Component pai, String texto) {
        JOptionPane.showMessageDialog(pai, texto, "Erro", JOptionPane.ERROR_MESSAGE);
    }

    public static void mostrarErro(String chave, String[] parametros) {
        // Resolves the key through MensagemUtil, filling {0}, {1} and so on with parametros.
        mostrarErro(getParent(), MensagemUtil.getMensagem(chave, parametros));
    }

    public static void mostrarInfo(Component pai, String texto) {
        JOptionPane.showMessageDialog(pai, texto, "Informação", JOptionPane.INFORMATION_MESSAGE);
    }
}
