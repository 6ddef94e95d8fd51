/*
 * Gives every expression pattern AC matching against a concrete expression, yielding a lazy stream
 * of ACImatch results. The entry points install the AC information for an ACIList, reset the
 * shared matching state and start acimtch_expr with initcont, removing duplicates. acimtch_expr
 * dispatches on the pattern constructor and threads bindings through continuations. Applications
 * go through acimtch_ap1 for first-order and AC matching and through acimtch_ap2 for higher-order
 * binding, and temporal operators go through acimtch_tl. numinst_expr_aci instantiates with
 * evaluation, and acimatchrec matches simplifier-rule side conditions.
 */
package kiv.expr

import kiv.instantiation.Instlist
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.rewrite.{ACIList, InstallCode, NumeralFct, SideConds}
import kiv.signature.GlobalSig
import kiv.simplifier.Csimprule
import kiv.util.{Brancherror, Primitive, Usererror}

trait ACImatchExpr {
  self: Expr => 

  import ACIStream._
  import ACImatch._

  /**
   * Instantiates this expression with the match and evaluates what it can. An application whose
   * instantiated arguments are all numerals is computed by numequal for equations, or otherwise by
   * the operation's numeric function, where null means no result. The match is threaded through
   * the arguments because equations checked modulo AC may add rules. Unchanged parts are returned
   * as the same object.
   */
  def numinst_expr_aci(acimatch0: ACImatch) : (Expr,ACImatch) = {
    if (!app) (asInstanceOf[InstExpr].inst_expr(acimatch0.matcher,acimatch0.tymatcher,true,false),acimatch0)
    else {
      val (inst_fct,acimatch_0) = fct.numinst_expr_aci(acimatch0) 
      var acimatch = acimatch_0
      val inst_termlist = Primitive.smapcar( 
          (term: Expr) => { val (sterm,acimt) = term.numinst_expr_aci(acimatch)
                            acimatch = acimt
                            sterm}
                  ,termlist)
      if (inst_termlist.forall(_.numeralp) && inst_fct.opp) {
        val eqp = this.eqp
        if (eqp) 
          return (NumeralFct.numequal(inst_termlist.head,inst_termlist(1)),acimatch)
	lazy val numop = inst_fct.rawop.optnumfun.get  
        if (inst_fct.rawop.optnumfun.isDefined) {
          val numres = numop(inst_termlist)
          if (numres != null)
	    return (numres,acimatch)  
        }
      }
      // An equation whose two sides are equal modulo AC becomes the true constant, and the AC
      // rules used are recorded in the returned match.
      if (eqp && inst_termlist.tail.nonEmpty) {
        val optacimatch = inst_termlist.head.eql_mod_aci(inst_termlist(1),acimatch)  
        if (optacimatch.isDefined)
          (GlobalSig.true_op,optacimatch.get)
        else if ((fct eq inst_fct) && (termlist eq inst_termlist)) 
          (this,acimatch) 
        else (Ap(inst_fct,inst_termlist),acimatch)
      }   
      else if ((fct eq inst_fct) && (termlist eq inst_termlist)) 
        (this,acimatch) 
      else (Ap(inst_fct,inst_termlist),acimatch)
    }  
  }

  // Installs the AC information of acilist if needed, resets the matcher and returns only the
  // first match, if there is one.
  def first_acimatch_expr(ce: Expr, acilist: ACIList, tysubst: Map[TyOv,Type] = Map.empty )
         : Option[ACImatch] = { 
    InstallCode.maybe_install_ac(acilist)
    resetACIargs(false)
    acimtch_expr(ce,true,ACImatch(Map.empty,tysubst,Nil),initcont).headOption
  }
  
  // Selects between acimatch_expr_rw and acimatch_expr in acimatch_expr_optrw.
  var acimatch_rw = true

  def acimatch_expr_optrw(xpr: Expr, acilist: ACIList) : List[ACImatch] = { 
    if (acimatch_rw) acimatch_expr_rw(xpr,acilist) else acimatch_expr(xpr,acilist)
  }

  def acimatch_expr(ce: Expr, acilist: ACIList, tysubst: Map[TyOv,Type] = Map.empty ) 
                   : List[ACImatch] = { 
    InstallCode.maybe_install_ac(acilist)
    resetACIargs(false)	
    dupFreeList(acimtch_expr(ce,true,ACImatch(Map.empty,tysubst,Nil),initcont))
  }

  // Weak matching from the top with functposp false; the bindings of each result come back as an
  // Instlist paired with its closing flag.
  def weak_acimatch_expr(ce: Expr, acilist: ACIList) : List[(Instlist,Boolean)] = { 
    InstallCode.maybe_install_ac(acilist)
    resetACIargs(true)
    val res = dupFreeList(acimtch_expr(ce,false,ACImatch(Map.empty,Map.empty,Nil),initcont))
    res.map(mr => (Instlist(mr.matcher,mr.tymatcher),mr.closing))
  }

  // With an associative top symbol in both terms, the pattern may also match a part of the arguments.
  def acimatch_expr_rw(ce: Expr, acilist: ACIList, tysubst: Map[TyOv,Type] = Map.empty ) 
                   : List[ACImatch] = { 
    InstallCode.maybe_install_ac(acilist)
    resetACIargs(false)	
    // Partial matching needs both sides to be applications of the same associative operation,
    // compared by reference; otherwise an ordinary full match is returned.
    val matchpartial = app && ce.app && fct.is_assocp.nonEmpty &&
                       ce.app && ce.fct.instopp && (fct.rawop eq ce.fct.rawop)
    if (!matchpartial) 
      dupFreeList(acimtch_expr(ce,true,ACImatch(Map.empty,tysubst,Nil),initcont))
    else {
      val (pfct,cfct) = (fct,ce.fct.asInstanceOf[InstOp])
      val (assoc,comm) = (pfct.is_assocp.get.asInstanceOf[Csimprule],pfct.is_commp) 
      val opttymatch = pfct.typ.mtch_type(cfct.typ,tysubst)
      if (opttymatch.isEmpty) Nil
      else {
        // Both sides are flattened: the pattern's arguments by its operation, and the concrete
        // ones by their nesting of cfct.
        val (pargs,cargs) = 
          (pfct.rawop.flatten_op(termlist),
           ce.termlist.head.flatten_rawfct(cfct,
             ce.termlist(1).flatten_rawfct(cfct,Nil)))
        // For an associative-only operation, topleftargs starts as Nil, which ACIsinglematch
        // requires before it sets toprightargs; in the commutative case topleftargs stays unset.
        val initacimatch =
          if (comm.nonEmpty) ACImatch(Map.empty,opttymatch.get,Nil) 
          else ACImatch(Map.empty,opttymatch.get,Nil,topleftargs = Nil)
        val carg :: restcargs = cargs 
        // The first concrete argument must be matched by a pattern argument: the first one for an
        // associative-only operation, or any one for a commutative operation. The rest go to
        // ACIsinglematch_top with top set, so unmatched arguments end up in toprightargs. Example:
        // a + x against a + b + c, with + associative only, binds x to b with c left over, or to b
        // + c with nothing left.
        def restfun(parg : Expr, restpargs : List[Expr]) : ACIStream = 
          parg.acimtch_expr(carg,true,
                   initacimatch,acimatch1 => 
                   ACIsinglematch_top(acimatch1,Nil,restcargs,cfct,restpargs,
                         assoc,comm,false,true))
        val res = 
          if (comm.nonEmpty) loop_for_patap(pargs,restfun)
          else restfun(pargs.head,pargs.tail) 
        (for (acimatch <- res) yield {
          // Leftover arguments are combined into one term by the operation, so toprightargs holds
          // at most one element here.
          val rest = acimatch.toprightargs
          if (rest != null)
            acimatch.copy(toprightargs = if (rest == Nil) Nil else List(cfct.mkassocterm(rest)))
          else acimatch
        }).toList
      }
    }
  }

  // Offers each pattern argument with the others in their original order, the pattern-side
  // counterpart of loop_for_ap.
  def loop_for_patap(patargs: List[Expr],fun: (Expr,List[Expr]) => ACIStream) : ACIStream = {
    def loop_for_patap_h(rpatargs: List[Expr],ipatargs: List[Expr]) : ACIStream = {
      rpatargs match {
        case Nil => ACINil
        case new_patarg::rpatargstail => 
          fun(new_patarg,rpatargstail.reverse_:::(ipatargs)) #::: 
          loop_for_patap_h(rpatargstail,new_patarg :: ipatargs)
      }
    }
    loop_for_patap_h(patargs,Nil)
  }

  // Compares with cobj modulo AC starting from an empty rule record, and on success pushes the
  // rules used onto acimatch.
  def eql_mod_aci(cobj: Expr, acimatch: ACImatch) : Option[ACImatch] = {
    Acmatch.init_acmatch(Nil,0)
    val res = asInstanceOf[EqualmodACExpr].eql_mod_ac(cobj)
    if (res) Some(acimatch.pushurs(Acmatch.get_acmatch_usedrules._1))
    else None
  }

  def acimtch_expr(cobj: Expr,functposp:Boolean,acimatch: ACImatch,
                   cont:ACImatch => ACIStream) : ACIStream = {
    this match {
      // Constants need the same raw operation. In function position the type is matched and may
      // extend the type bindings; elsewhere the instantiated pattern type must equal the concrete
      // type.
      case InstOp(patop,patty) => 
        if (cobj.instopp && cobj.rawop == patop) {
          if (functposp) {
            val opttymatch = patty.mtch_type(cobj.typ,acimatch.tymatcher)
            if (opttymatch.isEmpty) ACINil
            else cont(acimatch.copy(tymatcher = opttymatch.get))
          }
          else if (patty.typesubst(acimatch.tymatcher) != cobj.typ) ACINil
          else cont(acimatch)
        }
        else ACINil
      case fmv: Xov => 
	fmv.acimtch_xov(cobj,functposp,acimatch,cont)
      // An application is tried first-order and then higher-order, and the second alternative is
      // built only if it is needed.
      case _: Ap => 
	  acimtch_ap1(cobj,acimatch,cont) #::: acimtch_ap2(cobj,acimatch,cont)
      // Binders go through acimtch_quant; for a lambda, lambdaexpr serves as the body.
      case All(vl,pfma) => 
        if (cobj.allp) 
	  acimtch_quant(vl,pfma,cobj.vl,cobj.fma,acimatch,cont)
        else ACINil
      case Ex(vl,pfma) => 
        if (cobj.exp) 
	  acimtch_quant(vl,pfma,cobj.vl,cobj.fma,acimatch,cont)
        else ACINil
      case Lambda(vl,pfma) => 
        if (cobj.lambdap) 
	  acimtch_quant(vl,pfma,cobj.vl,cobj.lambdaexpr,acimatch,cont)
        else ACINil
      // Modal formulas match the program, then the formula, then the exception specifications
      // pairwise, each step continuing with the next.
      case Boxe(pprog,pfma,exceptions) => 
        if (cobj.boxp) 
          pprog.acimtch_pexpr(cobj.prog,false,acimatch,
            (acimatchc1 => pfma.acimtch_expr(cobj.fma,false,acimatchc1,
              (acimatchc2 => acimtch_list[ExceptionSpecification](exceptions,cobj.exceptions,acimatchc2,_.acimtch_excspec(_,_,_),cont)))))
        else ACINil
      case Diae(pprog,pfma,exceptions) => 
        if (cobj.diap) 
          pprog.acimtch_pexpr(cobj.prog,false,acimatch,
            (acimatchc1 => pfma.acimtch_expr(cobj.fma,false,acimatchc1,
              (acimatchc2 => acimtch_list[ExceptionSpecification](exceptions,cobj.exceptions,acimatchc2,_.acimtch_excspec(_,_,_),cont)))))
        else ACINil
      case Sdiae(pprog,pfma,exceptions) => 
        if (cobj.sdiap) 
          pprog.acimtch_pexpr(cobj.prog,false,acimatch,
            (acimatchc1 => pfma.acimtch_expr(cobj.fma,false,acimatchc1,
              (acimatchc2 => acimtch_list[ExceptionSpecification](exceptions,cobj.exceptions,acimatchc2,_.acimtch_excspec(_,_,_),cont)))))
        else ACINil
      // The bound-variable lists must have equal length. The program is matched first, then the
      // variables, rely, guar, inv and formula, then the exceptions.
      case Rgbox0(povl,prely,pguar,pinv,pprog,pfma,_) => 
        if (cobj.rgboxp && povl.length == cobj.vl.length) {
          val xovargs = 
            Primitive.Map2((x: Xov, y: Xov) => Earg(x,y,false),povl,cobj.vl)
          val restargs = 
             (Earg(prely,cobj.rely,false) ::
              Earg(pguar,cobj.guar,false) ::
      	      Earg(pinv,cobj.inv,false) :: List(Earg(pfma,cobj.fma,false)))
          pprog.acimtch_pexpr(cobj.prog,false,acimatch,
            (acimatchc1 => acimtch_exprlist(xovargs ::: restargs,
	      acimatchc1,acimatchc2 => 
                acimtch_list[ExceptionSpecification](exceptions,
                  cobj.exceptions,acimatchc2,_.acimtch_excspec(_,_,_),cont))))
        }
        else ACINil
      case Rgdia0(povl,prely,pguar,pinv,prun,pprog,pfma,_) => 
        if (cobj.rgdiap && povl.length == cobj.vl.length) {
          val xovargs = 
            Primitive.Map2((x: Xov, y: Xov) => Earg(x,y,false),povl,cobj.vl)
          val restargs = 
            (Earg(prely,cobj.rely,false) ::
             Earg(pguar,cobj.guar,false) ::
      	     Earg(pinv,cobj.inv,false) ::
             Earg(prun,cobj.run,false) ::               
                List(Earg(pfma,cobj.fma,false)))
          pprog.acimtch_pexpr(cobj.prog,false,acimatch,
            (acimatchc1 => acimtch_exprlist(xovargs ::: restargs,
	      acimatchc1,acimatchc2 => 
                acimtch_list[ExceptionSpecification](exceptions,
                  cobj.exceptions,acimatchc2,_.acimtch_excspec(_,_,_),cont))))
        } 
        else ACINil
      case Laststep => 
	if (cobj.lastp) cont(acimatch)
        else ACINil
      case LastExc(optop) => 
	if (cobj.lastexcp && cobj.optop == optop) cont(acimatch)
        else ACINil
      // A primed variable matches only the same kind of prime, comparing the underlying variables.
      case Prime(patx) => 
	if (cobj.primep) 
          patx.acimtch_xov(cobj.vari,functposp,acimatch,cont)
        else ACINil
      case Dprime(patx) => 
        if (cobj.dprimep) 
          patx.acimtch_xov(cobj.vari,functposp,acimatch,cont)
        else ACINil
      // Temporal operators match their first formula through acimtch_tl, and binary ones then
      // match their second formula directly.
      case Alw(pfma) =>
        if (cobj.alwp) 
          pfma.acimtch_tl(cobj.fma,functposp,acimatch,cont)
        else ACINil
      case Star(pfma) =>
        if (cobj.starp) 
          pfma.acimtch_tl(cobj.fma,functposp,acimatch,cont)
        else ACINil
      case Ev(pfma) =>
        if (cobj.evp)
	  pfma.acimtch_tl(cobj.fma,functposp,acimatch,cont)
        else ACINil
      case Until(pfma1,pfma2) =>
        if (cobj.untilp)
          pfma1.acimtch_tl(cobj.fma,functposp,
            acimatch,(acimatchc => pfma2.acimtch_expr(cobj.fma2,false,
                                           acimatchc,cont)))
        else ACINil
      case Unless(pfma1,pfma2) =>
        if (cobj.unlessp)
          pfma1.acimtch_tl(cobj.fma,functposp,
            acimatch,(acimatchc => pfma2.acimtch_expr(cobj.fma2,false,
                                           acimatchc,cont)))
        else ACINil
      case Sustains(pfma1,pfma2) =>
        if (cobj.sustainsp)
          pfma1.acimtch_tl(cobj.fma,functposp,
            acimatch,(acimatchc => pfma2.acimtch_expr(cobj.fma2,false,
                                            acimatchc,cont)))
        else ACINil
      case Snx(pfma) =>
        if (cobj.snxp)
	  pfma.acimtch_tl(cobj.fma,functposp,acimatch,cont)
        else ACINil
      case Wnx(pfma) =>
        if (cobj.wnxp)
	  pfma.acimtch_tl(cobj.fma,functposp,acimatch,cont)
        else ACINil
      case Tlprefix(pfma1,pfma2) =>
        if (cobj.tlprefixp)
          pfma1.acimtch_tl(cobj.fma,functposp,
            acimatch,(acimatchc => pfma2.acimtch_expr(cobj.fma2,false,
                                            acimatchc,cont)))
        else ACINil
      case Pall(pfma) =>
        if (cobj.pallp)
	  pfma.acimtch_tl(cobj.fma,functposp,acimatch,cont)
        else ACINil
      case Pex(pfma) =>
        if (cobj.pexp)
	  pfma.acimtch_tl(cobj.fma,functposp,acimatch,cont)
        else ACINil
      // A numeral variable matches a numeral itself or the expression inside a concrete Numexpr;
      // any other Numexpr pattern prints a warning and fails.
      case Numexpr(numexpr) =>
        if (numexpr.xovp) {
          if (cobj.numeralp) 
            numexpr.asInstanceOf[Xov].acimtch_xov(cobj,functposp,acimatch,cont)
          else if (cobj.numexprp)
            numexpr.asInstanceOf[Xov].acimtch_xov(cobj.numexpr,
              functposp,acimatch,cont)
          else ACINil
        }
        else {
          System.err.println("Warning: Numexpr containing non-variable found.")
          ACINil
        }
      case Blocked =>
        if (cobj.blockedp) cont(acimatch)
        else ACINil
      case Varprogexpr(povl,pprog) =>
        if (cobj.varprogexprp && povl.length == cobj.vl.length)
          pprog.acimtch_pexpr(cobj.prog,false,acimatch,
            (acimatchc => acimtch_exprlist(Primitive.Map2((x: Xov, y: Xov) => Earg(x,y,false),
              povl,cobj.vl),acimatchc,cont)))
        else ACINil
      // OldXov patterns are handled inside AC argument lists by ACIsinglematch; reaching this case
      // raises a Brancherror.
      case OldXov(_) =>
        throw new Brancherror()
    }
  }

  // First-order application match, which starts by matching the function types. If they do not
  // match, only the weak succ versus +1 cases are retried, by rewriting the succ side as an
  // addition of the numeral 1. Associative functions queue a flattened ACarg, commutative ones and
  // weak equality try both argument orders, and other functions match the function and then the
  // arguments pairwise.
  def acimtch_ap1(cobj: Expr, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = { 
    if (!cobj.app) return ACINil
    val cfct = cobj.fct
    val opttymatch = fct.typ.mtch_type(cfct.typ,acimatch.tymatcher)
    if (opttymatch.isEmpty) {
      // weak matching relates succ(x) and x + 1
      if (!weak_acimatch_allowed.value) ACINil
      else if (fct == GlobalSig.nat_add_op && cobj.fct == GlobalSig.nat_succ_op)
        acimtch_ap1(Ap(GlobalSig.nat_add_op,List(cobj.termlist(0),
                       ExprConstrs.mknumint(1,GlobalSig.nat_type).toInstOp)),acimatch,cont)
      else if (fct == GlobalSig.nat_succ_op && cobj.fct == GlobalSig.nat_add_op)
        Ap(GlobalSig.nat_add_op,List(termlist(0),
           ExprConstrs.mknumint(1,GlobalSig.nat_type).toInstOp)).acimtch_ap1(cobj,acimatch,cont) 
      else if (fct == GlobalSig.int_succ_op && cobj.fct == GlobalSig.int_add_op)
        Ap(GlobalSig.int_add_op,List(termlist(0),
           ExprConstrs.mknumint(1,GlobalSig.int_type).toInstOp)).acimtch_ap1(cobj,acimatch,cont)
      else if (fct == GlobalSig.int_add_op && cobj.fct == GlobalSig.int_succ_op)
        acimtch_ap1(Ap(GlobalSig.int_add_op,List(cobj.termlist(0),
                       ExprConstrs.mknumint(1,GlobalSig.int_type).toInstOp)),acimatch,cont)
      else ACINil 
    }
    else {
      val acimatch1 = acimatch.copy(tymatcher = opttymatch.get) 
      val (fc,(objli,cobjli)) = (fct,(termlist,cobj.termlist))
      val (assocp,commp) = (fc.is_assocp,fc.is_commp)
      // The concrete term must apply the same raw operation. Its nested applications of that
      // operation are flattened into one argument list, the pattern's arguments likewise, and the
      // pair is queued through withaddedACarg so that initcont matches it after the rest of the
      // pattern.
      if (assocp.nonEmpty) { 
        if (!(cfct.instopp && fc.rawop == cfct.rawop)) ACINil 
        else {
          val cfcop = cfct.asInstanceOf[InstOp]
          val rawop = cfct.rawop
          val cargs = cobjli.head.flatten_rawfct(cfcop,
                        cobjli(1).flatten_rawfct(cfcop,Nil))
          val newacarg = ACarg(cfcop,rawop.flatten_op(objli),cargs,assocp.get.asInstanceOf[Csimprule],commp) 
          withaddedACarg(acimatch1,newacarg,cont) 
        }
      }
      else {
        val weak_rule = 
          weak_acimatch_allowed.value && fc.instopp && fc.rawop == GlobalSig.eq_rop
        // Binary commutative operations, and equations under weak matching, try the arguments as
        // given and then swapped; only a commutative operation records its rule for the swapped
        // order.
        if (commp.nonEmpty || weak_rule) { 
          if (!(cfct.instopp && fc.rawop == cfct.rawop)) ACINil 
          else {
            if (cobjli.length != 2) throw Usererror(List("acimatch: commutative op, but != 2 args????"))
            val acimatch2 = 
               if (commp.nonEmpty) acimatch1.pushur(commp.get)
               else acimatch1
              val res = 
                acimtch_exprlist(Primitive.Map2((x: Expr, y: Expr) => Earg(x,y,
                 false),objli,cobjli),acimatch1,cont) #::: 
                acimtch_exprlist(Primitive.Map2((x: Expr, y: Expr) => Earg(x,y,false),
                 objli,cobjli.reverse),acimatch2,cont) 
              res            
          }
        }
        else {
          // The function itself is matched with functposp false under the new type bindings, then
          // the arguments left to right.
          val args1cargs : List[Earg] = Primitive.Map2((x: Expr, y: Expr) => Earg(x,y,false),
                                objli,cobjli)
          fc.acimtch_expr(cfct,false,acimatch1,
            (acimatchc => 
              acimtch_exprlist(args1cargs,acimatchc,cont)))
        }
      }
    }
  }

  // Matches a pattern f(x, p), where f has a left identity from has_lidp and x is a variable,
  // against any concrete term by taking x as that identity and matching p against the whole term,
  // with the identity rule pushed. An unbound x is bound to the identity; a bound x must already
  // be it. This is skipped when f is associative and the concrete term applies the same operation.
  def acimtch_lidap(cobj: Expr, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = {
    val fc = fct
    val lidp = if (fc.is_assocp.nonEmpty && cobj.app && (cobj.fct.rawop eq fc.rawop)) None
               else fct.has_lidp
    if (lidp.isEmpty) ACINil
    else 
      termlist match {
        case List(xe,pobj) =>
          if (!xe.xovp) ACINil else {
            val x = xe.asInstanceOf[Xov]
            val (lidop,lidsimp) = lidp.get
            val optinstobj = acimatch.matcher.get(x)
            if (optinstobj.isEmpty) {
              val newmatcher = acimatch.matcher + (x -> InstOp(lidop,cobj.typ)) 
              pobj.acimtch_expr(cobj,false,acimatch.copy(matcher = newmatcher).pushur(lidsimp),cont)
            }
            else if (optinstobj.get.instopp && optinstobj.get.rawop == lidop) 
              pobj.acimtch_expr(cobj,false,acimatch.pushur(lidsimp),cont)
            else ACINil
        }
      }
  }
		 
  // Mirror image of acimtch_lidap for a right identity, with the variable as the second argument.
  def acimtch_ridap(cobj: Expr, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = {
    val fc = fct
    val ridp = if (fc.is_assocp.nonEmpty && cobj.app && (cobj.fct.rawop eq fc.rawop)) None
               else fc.has_ridp
    if (ridp.isEmpty) ACINil
    else 
      termlist match {
        case List(pobj,xe) =>
          if (!xe.xovp) ACINil else {
            val x = xe.asInstanceOf[Xov]
            val (ridop,ridsimp) = ridp.get
            val optinstobj = acimatch.matcher.get(x)
            if (optinstobj.isEmpty) {
              val newmatcher = acimatch.matcher + (x -> InstOp(ridop,cobj.typ)) 
              pobj.acimtch_expr(cobj,false,acimatch.copy(matcher = newmatcher).pushur(ridsimp),cont)
            }
            else if (optinstobj.get.instopp && optinstobj.get.rawop == ridop) 
              pobj.acimtch_expr(cobj,false,acimatch.pushur(ridsimp),cont)
            else ACINil
          }
      }
  }

  // higher-order match: binds the function variable of the pattern to a lambda abstraction
  def acimtch_ap2(cobj: Expr, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = { 
    // Applies only to an unbound function variable whose argument variables are all bound and
    // differ from it, when the types agree after type instantiation. Each instantiated argument is
    // replaced in the concrete term by a fresh variable of its type. Example: f(x) with x bound to
    // a, against g(a, b), binds f to lambda y. g(y, b).
    if (!fct.xovp) return ACINil
    val pat = typesubst(acimatch.tymatcher)
    val fmv = pat.fct.asInstanceOf[Xov]
    if (acimatch.matcher.isDefinedAt(fmv)) return ACINil
    if (pat.typ != cobj.typ) return ACINil
    val tau = cobj
    val ptaus = pat.termlist
    val pats1 = Vars.vars_exprlist(ptaus)
    if (pats1.exists(x => (x eq fmv) || !acimatch.matcher.contains(x)))
      return ACINil
    val (pats,forbs) = (tau.vars,tau.allvars)
    val forbs1 = Allvars.allvars_exprlist(ptaus)
    val taus = ptaus.map(_.inst(acimatch.matcher,acimatch.tymatcher,true,false))
    val forbs2 = Primitive.detunion_eq(forbs,fmv :: forbs1)
    val pats2 = Primitive.detunion_eq(pats,fmv :: pats1)
    val tys = ptaus.map(_.typ)
    val new_vl = Variables.get_new_vars_for_types(tys,tys.map(_ => false),pats2,forbs2,true,true)
    val new_tau = taus.zip(new_vl).foldLeft(tau)((tau1,tau_v_i) => tau1.subst_trm(tau_v_i._1,tau_v_i._2))
    val new_f = Lambda(new_vl,new_tau)
    // A concrete term that has variables but contains none of the instantiated arguments is
    // rejected.
    if (tau == new_tau && tau.vars.nonEmpty) ACINil
    else cont(acimatch.copy(matcher = acimatch.matcher + (fmv -> new_f)))
  }

  def acimtch_tl(cfma: Expr,functposp:Boolean,acimatch: ACImatch, 
                 cont: ACImatch => ACIStream) : ACIStream = {
    // bindings of rigid variables to rigid terms are kept apart while matching
    // and must not be rebound by the match of cfma
    val (m_crit1,m_rest1) =
      // Bindings of a non-flexible variable to a value without rigidplfmap are set aside in
      // m_crit1, and the rest stay available for matching cfma.
      acimatch.matcher.foldLeft((Map[Xov,Expr](),Map[Xov,Expr]()))((res,mtch) => 
        if (mtch._1.flexiblep || mtch._2.rigidplfmap) (res._1,res._2 + mtch)
        else (res._1 + mtch ,res._2))
    val vs_crit = m_crit1.toList.map(_._1)
    val m_subs = acimtch_expr(cfma,functposp,acimatch.copy(matcher = m_rest1),cont)
    // A result is kept only if each of its bindings has a flexible variable or a value with
    // rigidplfmap and no set-aside variable was rebound; the set-aside bindings are then added
    // back.
    m_subs.flatMap(
      m_sub =>
        if (m_sub.matcher.forall(mtch => 
                               (mtch._1.flexiblep || mtch._2.rigidplfmap) && 
                               (mtch._1.flexiblep || !vs_crit.contains(mtch._1))
                             ))
          Some(m_sub.copy(matcher = m_crit1 ++ m_sub.matcher))
        else None
    )
  }

  // Matches the side conditions in the order: antecedent equations, antecedent predicates,
  // succedent equations, succedent predicates.
  def acimatchrec(acimatch: ACImatch,
	          sideCondsPattern: SideConds,extravars: List[Xov],sideConds: SideConds,
                  simprule: Seq,
	          match_okay: (Expr, ACImatch) => Boolean)
                : Option[(Expr, List[Expr], ACImatch)] = {
    // Final step after all side conditions: instantiates and evaluates this expression, collects
    // the values of extravars and asks match_okay. An unbound extra variable prints a warning and
    // makes the callback return None.
    def final_callback(acimatch0: ACImatch): Option[(Expr, List[Expr],ACImatch)] = {
      val (inst_phi,acimatch1) = numinst_expr_aci(acimatch0)
      val instvars = for (extravar <- extravars) yield 
        acimatch1.matcher.getOrElse(extravar,
          { System.err.println(Prettyprint.xformat("Warning: Simplifier rule~%~A~%did not match variable ~A",simprule,extravar))
	    return None }
        )
      if (match_okay(inst_phi,acimatch1))
        Some((inst_phi,instvars,acimatch1))
      else None
    }
    acimatchrec_h(sideCondsPattern.anteq,sideConds.anteq,acimatch,true, 
      acimatch1 => acimatchrec_h(sideCondsPattern.antpred,sideConds.antpred,acimatch1,true,
        acimatch2 => acimatchrec_h(sideCondsPattern.suceq,sideConds.suceq,acimatch2,false, 
          acimatch3 => acimatchrec_h(sideCondsPattern.sucpred,sideConds.sucpred,acimatch3,false,
                          acimatch0 => final_callback(acimatch0)))))
  }

}
