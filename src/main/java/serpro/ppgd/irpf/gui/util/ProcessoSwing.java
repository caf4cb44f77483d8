/*
 * Runs a Tarefa synchronously on the calling thread with a wait cursor on the main window, and
 * returns the task's result.
 */
package serpro.ppgd.irpf.gui.util;

import java.awt.Cursor;

import javax.swing.JFrame;

import serpro.ppgd.infraestrutura.PlataformaPPGD;

/**
 * Executa tarefas com o cursor de espera na janela principal.
 */
public final class ProcessoSwing {

    private ProcessoSwing() {
    }

    public static Object executarTarefa(Tarefa tarefa) {
        JFrame janela = PlataformaPPGD.getPlataforma().getJanelaPrincipal();
        Cursor anterior = janela == null ? null : janela.getCursor();
        if (janela != null) {
            janela.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try {
            return tarefa.definirTarefa();
        } finally {
            if (janela != null) {
                // This runs in finally, so the previous cursor comes back even when the task
                // throws. It is skipped when there is no main window.
                janela.setCursor(anterior);
            }
        }
    }
}
