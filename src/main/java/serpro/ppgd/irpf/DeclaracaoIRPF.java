package serpro.ppgd.irpf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import serpro.ppgd.irpf.tabelas.TabelaAliquotasIRPF;
import serpro.ppgd.negocio.Alfa;
import serpro.ppgd.negocio.CPF;
import serpro.ppgd.negocio.ObjetoNegocio;
import serpro.ppgd.negocio.Pendencia;
import serpro.ppgd.negocio.Valor;

/**
 * Declaracao do IRPF: rendimentos, deducoes, imposto retido, dependentes, bens, fichas de
 * trabalho nao assalariado e o calculo do imposto nos dois modelos.
 */
public class DeclaracaoIRPF implements ObjetoNegocio {

    private IdentificadorDeclaracao identificadorDeclaracao;

    private Valor rendimentosTributaveis = new Valor();

    private Valor rendimentosTrabalhoNaoAssalariado = new Valor();

    private Valor deducoes = new Valor();

    private Valor impostoRetido = new Valor();

    private CPF utlimoCPFAutenticado = new CPF();

    private List<Dependente> dependentes = new ArrayList<>();

    private Bens bens = new Bens();

    private List<FichaTrabalhoNaoAssalariado> fichasTrabalhoNaoAssalariado = new ArrayList<>();

    private Resumo resumo = new Resumo();

    /**
     * Lets Gson build the object with the field initializers applied, so fields absent from the
     * JSON keep their defaults; identificadorDeclaracao stays null if absent.
     */
    private DeclaracaoIRPF() {
    }

    public DeclaracaoIRPF(IdentificadorDeclaracao identificadorDeclaracao) {
        this.identificadorDeclaracao = identificadorDeclaracao;
    }

    public IdentificadorDeclaracao getIdentificadorDeclaracao() {
        return identificadorDeclaracao;
    }

    public Valor getRendimentosTributaveis() {
        return rendimentosTributaveis;
    }

    public Valor getRendimentosTrabalhoNaoAssalariado() {
        return rendimentosTrabalhoNaoAssalariado;
    }

    public Valor getImpostoRetido() {
        return impostoRetido;
    }

    public CPF getUtlimoCPFAutenticado() {
        return utlimoCPFAutenticado;
    }

    public List<Dependente> getDependentes() {
        return dependentes;
    }

    public Bens getBens() {
        return bens;
    }

    public List<FichaTrabalhoNaoAssalariado> getFichasTrabalhoNaoAssalariado() {
        return fichasTrabalhoNaoAssalariado;
    }

    public Resumo getResumo() {
        return resumo;
    }

    /**
     * Remove as fichas de trabalho nao assalariado que nao tem lancamento.
     */
    public void limparTrabalhoNaoAssalariadoSemLancamento() {
        // Fichas are dropped only when their list is empty; a ficha holding zero-valued
        // lancamentos is kept.
        fichasTrabalhoNaoAssalariado.removeIf(ficha -> ficha.getLancamentos().isEmpty());
    }

    /**
     * Atribui a soma dos lancamentos das fichas de trabalho nao assalariado aos rendimentos de
     * trabalho nao assalariado da declaracao.
     */
    public void atribuirFichaLancamentosTrabalhoNaoAssalariado() {
        // Starts from zero and overwrites rather than adds, so with no fichas the rendimentos
        // become 0. Example: fichas with 100.00 and 50.50 give 150.50.
        BigDecimal soma = BigDecimal.ZERO;
        for (FichaTrabalhoNaoAssalariado ficha : fichasTrabalhoNaoAssalariado) {
            for (Valor lancamento : ficha.getLancamentos()) {
                soma = soma.add(lancamento.getConteudo());
            }
        }
        rendimentosTrabalhoNaoAssalariado.setConteudo(soma);
    }

    /**
     * Calculo no modelo indicado pelo identificador da declaracao.
     */
    public Modelo getModelo() {
        // Requires the identificador to be set. Each call builds a new Modelo from the current
        // values.
        return new Modelo(identificadorDeclaracao.isCompleta());
    }

    public Modelo getModelo(boolean completa) {
        return new Modelo(completa);
    }

    public boolean simplesIgualCompleta() {
        return compararSimplesComCompleta() == 0;
    }

    /**
     * A tie returns false here; use simplesIgualCompleta for that case.
     */
    public boolean simplesEhMelhor() {
        return compararSimplesComCompleta() < 0;
    }

    /**
     * Compara o imposto devido no modelo simplificado com o do completo.
     */
    private int compararSimplesComCompleta() {
        // Builds both Modelos on every call. Negative means the simplified model owes less tax.
        return getModelo(false).getImpostoDevido().getConteudo().compareTo(getModelo(true).getImpostoDevido().getConteudo());
    }

    /**
     * Erro para o nome do titular vazio ou CPF invalido do titular ou de um dependente; aviso
     * para dependente sem nome.
     */
    @Override
    public List<Pendencia> verificarPendencias() {
        List<Pendencia> pendencias = new ArrayList<>();
        // Both the nome and CPF checks read the identificador, so it must not be null here.
        if (identificadorDeclaracao.getNome().isVazio()) {
            pendencias.add(new Pendencia(Pendencia.ERRO, "Nome", "O nome do contribuinte deve ser preenchido."));
        }
        if (!identificadorDeclaracao.getCpf().isValido()) {
            pendencias.add(new Pendencia(Pendencia.ERRO, "CPF", "CPF do contribuinte inválido."));
        }
        for (Dependente dependente : dependentes) {
            // One dependente can yield both this error and the warning below.
            if (!dependente.getCpf().isValido()) {
                pendencias.add(new Pendencia(Pendencia.ERRO, "CPF do dependente", "CPF do dependente inválido: " + dependente.getCpf().formatado()));
            }
            if (dependente.getNome().isVazio()) {
                // The dependente has no name, so the warning identifies it by CPF.
                pendencias.add(new Pendencia(Pendencia.AVISO, "Nome do dependente", "Dependente sem nome: " + dependente.getCpf().formatado()));
            }
        }
        return pendencias;
    }

    /**
     * Calculo do imposto num dos modelos: completo (deducoes legais) ou simplificado (20% dos
     * rendimentos, ate o limite da tabela).
     */
    public class Modelo {

        private final Valor baseCalculo = new Valor();
        private final Valor impostoDevido = new Valor();
        private final Valor saldoImpostoPagar = new Valor();
        private final Valor impostoRestituir = new Valor();

        Modelo(boolean completa) {
            BigDecimal rendimentos = rendimentosTributaveis.getConteudo().add(rendimentosTrabalhoNaoAssalariado.getConteudo());
            // Simplified deduction is 20% of rendimentos, capped at the table limit. Example:
            // rendimentos of 50,000.00 give 10,000.00, unless the cap is lower.
            BigDecimal deducao = completa ? deducoes.getConteudo()
                    : rendimentos.multiply(new BigDecimal("0.20")).min(TabelaAliquotasIRPF.LIMITE_DESCONTO_SIMPLIFICADO);
            // Deducoes larger than rendimentos yield a base of 0, never negative.
            baseCalculo.setConteudo(rendimentos.subtract(deducao).max(BigDecimal.ZERO));
            impostoDevido.setConteudo(TabelaAliquotasIRPF.calcularImposto(baseCalculo.getConteudo()));
            // A positive saldo is tax to pay and a negative one is a refund. At most one of the
            // two fields is nonzero. Example: devido 1,200.00 and retido 1,500.00 give pagar 0 and
            // restituir 300.00.
            BigDecimal saldo = impostoDevido.getConteudo().subtract(impostoRetido.getConteudo());
            saldoImpostoPagar.setConteudo(saldo.max(BigDecimal.ZERO));
            impostoRestituir.setConteudo(saldo.negate().max(BigDecimal.ZERO));
        }

        public Valor getBaseCalculo() {
            return baseCalculo;
        }

        public Valor getImpostoDevido() {
            return impostoDevido;
        }

        public Valor getSaldoImpostoPagar() {
            return saldoImpostoPagar;
        }

        public Valor getImpostoRestituir() {
            return impostoRestituir;
        }
    }

    /**
     * Dependente: CPF e nome.
     */
    public static class Dependente {

        private CPF cpf = new CPF();

        private Alfa nome = new Alfa();

        public CPF getCpf() {
            return cpf;
        }

        public Alfa getNome() {
            return nome;
        }
    }

    /**
     * Bens e direitos da declaracao.
     */
    public static class Bens {

        private List<Bem> itens = new ArrayList<>();

        public List<Bem> getItens() {
            return itens;
        }

        /**
         * Limpa o CPF de dependente dos bens cujo CPF nao e de um dependente da declaracao.
         */
        public void limparReferenciasInvalidasDependente(DeclaracaoIRPF dec) {
            for (Bem bem : itens) {
                // Compares unformatted CPFs. With no dependentes, every bem loses its
                // cpfDependente.
                if (dec.getDependentes().stream().noneMatch(dep -> dep.getCpf().naoFormatado().equals(bem.getCpfDependente().naoFormatado()))) {
                    bem.getCpfDependente().setConteudo("");
                }
            }
        }
    }

    /**
     * Bem ou direito: discriminacao, valor e CPF do dependente a que pertence.
     */
    public static class Bem {

        private Alfa discriminacao = new Alfa();

        private Valor valor = new Valor();

        private CPF cpfDependente = new CPF();

        public Alfa getDiscriminacao() {
            return discriminacao;
        }

        public Valor getValor() {
            return valor;
        }

        public CPF getCpfDependente() {
            return cpfDependente;
        }
    }

    /**
     * Ficha de trabalho nao assalariado: lista de lancamentos.
     */
    public static class FichaTrabalhoNaoAssalariado {

        private List<Valor> lancamentos = new ArrayList<>();

        public List<Valor> getLancamentos() {
            return lancamentos;
        }
    }

    /**
     * Resumo da declaracao.
     */
    public static class Resumo {

        private CalculoImposto calculoImposto = new CalculoImposto();

        public CalculoImposto getCalculoImposto() {
            return calculoImposto;
        }
    }

    /**
     * Dados do pagamento do imposto: debito automatico ("autorizado" ou "N"), quotas e conta.
     */
    public static class CalculoImposto {

        /**
         * Starts with no debito automatico and a single quota.
         */
        private Alfa debitoAutomatico = new Alfa("N");

        private Alfa numQuotas = new Alfa("1");

        private Alfa banco = new Alfa();

        private Alfa agencia = new Alfa();

        private Alfa conta = new Alfa();

        public Alfa getDebitoAutomatico() {
            return debitoAutomatico;
        }

        public Alfa getNumQuotas() {
            return numQuotas;
        }

        public Alfa getBanco() {
            return banco;
        }

        public Alfa getAgencia() {
            return agencia;
        }

        public Alfa getConta() {
            return conta;
        }
    }
}
