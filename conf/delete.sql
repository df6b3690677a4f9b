Delete From ProcessInstance Where currentState = 3;
Delete From ProcessContext Where containerOID not in (Select OID From ProcessInstance);
